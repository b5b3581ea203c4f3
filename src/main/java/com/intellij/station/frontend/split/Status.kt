/*
 * Models a connection status as a message with a severity and fixes the user can apply, in
 * variants that differ in extras such as a problem id or the product. StationConnectionStatus maps
 * the connecting, connected and error states onto those same severities.
 */
package com.intellij.station.frontend.split

enum class StatusType { Progress, Error, FatalError }

class Fix(val actionText: String, val isRepeatable: Boolean, val applyFix: () -> Unit)

data class StatusFromStation(val message: String, val type: StatusType, val problemId: String?, val fixes: List<Fix>)

data class InEditorStatus(val message: String, val type: StatusType, val fixes: List<Fix>)

data class ProgressDialogStatus(val message: String, val type: StatusType, val fixes: List<Fix>, val product: IntelliJPlatformProduct?)

/**
 * State of the Station connection to Toolbox.
 */
sealed class StationConnectionStatus(val message: String, val type: StatusType) {
  data object Connecting : StationConnectionStatus(StationFrontendSplitBundle.message("station.progress.connecting"), StatusType.Progress)
  data object Connected : StationConnectionStatus(StationFrontendSplitBundle.message("station.progress.connected"), StatusType.Progress)
  /**
   * An error is typed FatalError when isFatal is true, otherwise Error.
   */
  class Error(message: String, val isFatal: Boolean)
    : StationConnectionStatus(message, if (isFatal) StatusType.FatalError else StatusType.Error)
}

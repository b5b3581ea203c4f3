package com.intellij.station.frontend.split

// Combines the station connection status and the status reported by Toolbox into the editor status.
internal class ToolboxProgressHandlerClosure3x1(
  private val handler: ToolboxProgressHandler,
) : suspend (StationConnectionStatus, StatusFromStation?) -> InEditorStatus? {
  override suspend fun invoke(connectionStatus: StationConnectionStatus, statusFromStation: StatusFromStation?) =
    handler.createInEditorStatus(connectionStatus, statusFromStation)
}

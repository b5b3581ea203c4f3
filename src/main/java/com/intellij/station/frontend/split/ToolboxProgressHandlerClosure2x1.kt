package com.intellij.station.frontend.split

// Combines the station connection status, the status reported by Toolbox and the host restart into the dialog status.
internal class ToolboxProgressHandlerClosure2x1(
  private val handler: ToolboxProgressHandler,
) : suspend (StationConnectionStatus, StatusFromStation?, Boolean) -> ProgressDialogStatus {
  override suspend fun invoke(connectionStatus: StationConnectionStatus, statusFromStation: StatusFromStation?, hostIsRestarting: Boolean) =
    handler.createProgressDialogStatus(connectionStatus, handler.skipErrorFromStationOnHostRestart(statusFromStation, hostIsRestarting))
}

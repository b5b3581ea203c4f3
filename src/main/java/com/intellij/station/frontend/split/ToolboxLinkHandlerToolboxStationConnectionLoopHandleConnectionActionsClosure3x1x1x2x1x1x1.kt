package com.intellij.station.frontend.split

import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import kotlinx.coroutines.CoroutineScope

// Requests the fix of a problem, which the Toolbox connection forwards to Toolbox.
internal class ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionActionsClosure3x1x1x2x1x1x1(
  private val handler: ToolboxLinkHandler,
  private val problem: ToolboxToClientMessage.ProblemReport,
  private val fixIndex: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    handler.fixProblemRequest.emit(problem to fixIndex)
  }
}

package com.intellij.station.frontend.split

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.useWithoutActiveScope
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

// Forwards every requested problem fix to Toolbox, dropping a pending send when a newer request arrives.
internal class ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionClosure5(
  private val linkHandler: ToolboxLinkHandler,
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    linkHandler.fixProblemRequest.collectLatest { (problem, fixIndex) ->
      logger.info("Requesting fix execution: ${problem.uid} - ${problem.getActionsWithFallback()[fixIndex]}")
      TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.requested.problem.fix").startSpan()
        .useWithoutActiveScope { span ->
          span.makeCurrent().use {
            ws.send(ClientToToolboxMessage.ProblemFixExecute(problem.uid, fixIndex))
          }
        }
    }
  }
}

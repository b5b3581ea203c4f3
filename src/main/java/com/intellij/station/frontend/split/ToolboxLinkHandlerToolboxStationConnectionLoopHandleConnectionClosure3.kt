package com.intellij.station.frontend.split

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import io.opentelemetry.api.common.AttributeKey
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

// Processes the messages Toolbox sends over the websocket until the channel is closed, then closes the client.
internal class ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionClosure3(
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>,
  private val handler: ToolboxLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val spanName = "rdct.station.LinkHandler.ToolboxConnection"
    TelemetryManager.getTracer(STATION_FLOW).spanBuilder("$spanName: started").startSpan().end()
    TelemetryManager.getTracer(STATION_FLOW).spanBuilder(spanName).use { span ->
      ws.incomingMessages.consumeEach { message ->
        when (message) {
          is ToolboxToClientMessage.NewLink -> {
            logger.info("New connection link received: ${message.link}")
            TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.received.new.link").use { span ->
              handler.linkConnectionLoop.newConnection(URI(message.link))
            }
          }
          is ToolboxToClientMessage.ProblemReport -> {
            logger.info(message.toString())
            TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.received.new.problem")
              .setAttribute(AttributeKey.stringKey("problemId"), message.problemId)
              .use { span ->
                val type = when {
                  message.isFatal -> StatusType.FatalError
                  message.canSolveItself -> StatusType.Progress
                  else -> StatusType.Error
                }
                val actions = message.getActionsWithFallback().mapIndexed { fixIndex, action ->
                  Fix(action.text, action.isRepeatable) {
                    handler.toolboxConnectionScope.launch(
                      block = ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionActionsClosure3x1x1x2x1x1x1(handler, message, fixIndex))
                  }
                }
                handler.progressHandler.statusReportedByStation.emit(
                  StatusFromStation(message.problemDescription, type, message.problemId, actions))
                if (message.isFatal) {
                  logger.info("Fatal problem received: $message")
                  handler.terminateToolboxConnection()
                }
                else if (message.seamlessReconnectImpossible) {
                  logger.info("Seamless reconnect not possible: $message")
                  handler.linkConnectionLoop.requestDisconnect(false)
                }
              }
          }
          is ToolboxToClientMessage.NoProblemReport -> {
            logger.info(message.toString())
            TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.received.no.problem").use { span ->
              handler.progressHandler.statusReportedByStation.emit(null)
            }
          }
        }
      }
      logger.debug { "Closing the channel ${handler.link}" }
      ws.close()
    }
  }
}

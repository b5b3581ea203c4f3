package com.intellij.station.frontend.split

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi

// Asks Toolbox for a new link on every link refresh request; a request is consumed once it is sent.
internal class ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionClosure4(
  private val linkHandler: ToolboxLinkHandler,
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>
) : suspend (CoroutineScope) -> Unit {
  @OptIn(ExperimentalCoroutinesApi::class)
  override suspend fun invoke(scope: CoroutineScope) {
    linkHandler.linkRefreshRequest.collect {
      val link = linkHandler.link
      logger.info("Requesting a new link for $link")
      ws.send(ClientToToolboxMessage.ConnectionRequest(link.pluginId, link.environmentId, link.targetIde))
      linkHandler.linkRefreshRequest.resetReplayCache()
    }
  }
}

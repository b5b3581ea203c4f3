package com.intellij.station.frontend.split

import com.intellij.station.frontend.split.ToolboxLinkHandler.ToolboxStationConnectionLoop
import kotlinx.coroutines.CoroutineScope

// Keeps the station connection alive; connectWithRetries never returns normally.
internal class ToolboxLinkHandlerToolboxStationConnectionLoopLaunchStationLoopClosure(
  private val loop: ToolboxStationConnectionLoop,
  private val linkHandler: ToolboxLinkHandler
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    loop.connectWithRetries(linkHandler.serviceClient)
  }
}

package com.intellij.station.frontend.split

import kotlinx.coroutines.CoroutineScope

// Requests a new link, which the Toolbox connection asks Toolbox for.
internal class ToolboxLinkHandlerTbxLinkConnectionLoopRequestNewLinkClosure(
  private val handler: ToolboxLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    handler.linkRefreshRequest.emit(Unit)
  }
}

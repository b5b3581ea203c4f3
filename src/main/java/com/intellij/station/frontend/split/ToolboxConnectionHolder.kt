package com.intellij.station.frontend.split

import com.intellij.openapi.components.Service

/**
 * Keeps the handler of the Toolbox link the client was started with.
 */
@Service(Service.Level.APP)
class ToolboxConnectionHolder {
  @Volatile
  private var handler: ToolboxLinkHandler? = null

  val linkHandler: ToolboxLinkHandler?
    get() = handler

  fun setLinkHandler(handler: ToolboxLinkHandler) {
    this.handler = handler
  }
}

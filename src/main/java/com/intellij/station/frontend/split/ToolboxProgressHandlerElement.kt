package com.intellij.station.frontend.split

import com.jetbrains.thinclient.comms.ConnectionProgressProvider
import com.jetbrains.thinclient.comms.ConnectionProgressWindow

/**
 * Gives the link connection loop the connect dialog as its connection progress.
 */
internal class ToolboxProgressHandlerElement(private val progressHandler: ToolboxProgressHandler) : ConnectionProgressProvider() {
  override fun createProgressWindow(): ConnectionProgressWindow = progressHandler.getOrCreateConnectDialog().asConnectionProgress()
}

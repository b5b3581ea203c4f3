package com.intellij.station.frontend.split

// Closes the client when the user cancels the connect dialog.
internal class ToolboxProgressHandlerCreateConnectDialogClosure(private val handler: ToolboxProgressHandler) : () -> Unit {
  override fun invoke() {
    handler.closeClient()
  }
}

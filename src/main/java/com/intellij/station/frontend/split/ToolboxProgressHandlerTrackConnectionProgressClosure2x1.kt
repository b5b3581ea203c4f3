package com.intellij.station.frontend.split

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel

// Shows the connect dialog while no IDE frame is open; once one opens, cancels the dialog's scope, which closes it.
internal class ToolboxProgressHandlerTrackConnectionProgressClosure2x1(
  private val handler: ToolboxProgressHandler,
) : suspend (Boolean) -> Unit {
  override suspend fun invoke(hasActiveFrame: Boolean) {
    if (hasActiveFrame) return
    val dialog = handler.getOrCreateConnectDialog()
    dialog.asConnectionProgress().show()
    try {
      awaitCancellation()
    }
    finally {
      dialog.dialogScope.cancel()
    }
  }
}

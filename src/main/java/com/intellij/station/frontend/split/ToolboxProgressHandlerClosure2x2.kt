package com.intellij.station.frontend.split

import kotlinx.coroutines.flow.FlowCollector

// Publishes the status to show in the connect dialog.
internal class ToolboxProgressHandlerClosure2x2(private val handler: ToolboxProgressHandler) : FlowCollector<ProgressDialogStatus> {
  override suspend fun emit(value: ProgressDialogStatus) {
    handler.statusInDialog.value = value
  }
}

package com.intellij.station.frontend.split

import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.FlowCollector

// Publishes the status to show above the editors.
internal object ToolboxProgressHandlerClosure3x2 : FlowCollector<InEditorStatus?> {
  override suspend fun emit(value: InEditorStatus?) {
    service<ToolboxProblemEditorNotificationService>().statusInEditor.value = value
  }
}

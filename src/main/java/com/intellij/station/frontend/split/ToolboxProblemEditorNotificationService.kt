/*
 * Keeps one application-wide editor status and, each time it changes, refreshes editor
 * notifications in every open project on the EDT, so callers only assign statusInEditor.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.EditorNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class ToolboxProblemEditorNotificationService(scope: CoroutineScope) {
  /**
   * Null means no status; an assignment equal to the current value emits nothing and causes no
   * refresh.
   */
  val statusInEditor: MutableStateFlow<InEditorStatus?> = MutableStateFlow(value = null)

  init {
    scope.launch(Dispatchers.EDT) {
      // The initial null is collected too, so one refresh runs at startup.
      statusInEditor.collectLatest {
        ProjectManager.getInstance().openProjects.forEach { project ->
          EditorNotifications.getInstance(project).updateAllNotifications()
        }
      }
    }
  }
}

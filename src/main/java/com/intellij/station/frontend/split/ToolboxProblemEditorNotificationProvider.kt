/*
 * Shows a banner above any editor while the shared service holds an in-editor status, coloured as
 * an error or info with one clickable label per fix; the status is read once here and the returned
 * function builds a panel per editor.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider

import java.util.function.Function

import javax.swing.JComponent

class ToolboxProblemEditorNotificationProvider : EditorNotificationProvider, DumbAware {
  override fun collectNotificationData(
    project: Project,
    file: VirtualFile
  ): Function<in FileEditor, out JComponent?>? {
    // A null status means no banner for this file; the captured value is reused for every editor.
    val problem = service<ToolboxProblemEditorNotificationService>().statusInEditor.value ?: return null
    return Function { editor -> createEditorNotification(editor, problem) }
  }

  private fun createEditorNotification(editor: FileEditor, problem: InEditorStatus): EditorNotificationPanel {
    // This `when` has no else branch, so a new StatusType value must be mapped here.
    val base = when (problem.type) {
      StatusType.Error, StatusType.FatalError -> EditorNotificationPanel.Status.Error
      StatusType.Progress -> EditorNotificationPanel.Status.Info
    }
    val result = EditorNotificationPanel(editor, base)
    result.setText(problem.message)
    // An empty fixes list leaves a text-only banner.
    problem.fixes.forEach { fix ->
      result.createActionLabel(fix.actionText) { fix.applyFix() }
    }
    return result
  }
}

// Stand-in for IntelliJ Platform's progress icon and editor notifications, which ask the registered providers for banners.
package com.intellij.ui

import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import com.intellij.ui.components.ActionLink
import java.awt.*
import java.util.ServiceLoader
import java.util.function.Function
import javax.swing.*

class SpinningProgressIcon : Icon {
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  // Draws a fixed arc that never spins, unlike the platform icon, which animates.
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.drawArc(x + 2, y + 2, 12, 12, 90, 270)
}

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

class EditorNotificationPanel(editor: FileEditor, status: Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  enum class Status(val color: Color) { Info(Color(0xE6EEF7)), Error(Color(0xF7E6E6)) }

  private val label = JLabel().also { add(it) }

  init {
    background = status.color
  }

  fun setText(text: String) {
    label.text = text
  }

  fun createActionLabel(text: String, action: () -> Unit) = ActionLink(text).also {
    it.addActionListener { action() }
    add(it)
  }
}

class EditorNotifications(private val project: Project) {
  /**
   * Rebuilds banners at once on the calling thread; the platform schedules the update instead.
   */
  fun updateAllNotifications() = project.fileEditors.forEach { editor ->
    editor.notifications.removeAll()
    providers.mapNotNull { it.collectNotificationData(project, editor.file)?.apply(editor) }.forEach { editor.notifications.add(it) }
    editor.notifications.revalidate()
  }

  companion object {
    private val providers = ServiceLoader.load(EditorNotificationProvider::class.java).toList()

    fun getInstance(project: Project) = EditorNotifications(project)
  }
}

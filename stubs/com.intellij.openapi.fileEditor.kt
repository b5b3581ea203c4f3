// Stand-in for IntelliJ Platform's file editor: a Swing panel with its notification banners above the text.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.GridLayout
import javax.swing.JPanel
import javax.swing.JTextArea

class FileEditor(val file: VirtualFile) {
  val notifications = JPanel(GridLayout(0, 1))
  val component = JPanel(BorderLayout()).apply {
    add(notifications, BorderLayout.NORTH)
    add(JTextArea(file.name), BorderLayout.CENTER)
  }
}

// Stand-in for IntelliJ Platform's UI utilities, over AWT and Swing.
package com.intellij.util.ui

import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  object Borders {
    /**
     * Sizes stay raw pixels here; the platform scales them for the UI scale.
     */
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)
  }
}

object StartupUiUtil {
  fun addAwtListener(mask: Long, parent: Disposable, listener: AWTEventListener) {
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, mask)
    Disposer.register(parent) { Toolkit.getDefaultToolkit().removeAWTEventListener(listener) }
  }
}

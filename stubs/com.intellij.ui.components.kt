// Stand-in for IntelliJ Platform's ActionLink: a button drawn as a link.
package com.intellij.ui.components

import java.awt.Color
import javax.swing.JButton

class ActionLink(text: String) : JButton(text) {
  var isAutoHideOnDisable = true

  init {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color.BLUE
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    if (isAutoHideOnDisable) isVisible = enabled
  }
}

// Stand-in for IntelliJ Platform's icons: Swing's own warning and error icons.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.UIManager

object AllIcons {
  object General {
    val Warning: Icon = UIManager.getIcon("OptionPane.warningIcon")
    val Error: Icon = UIManager.getIcon("OptionPane.errorIcon")
  }
}

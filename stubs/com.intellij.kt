// Stand-in for IntelliJ Platform's common texts.
package com.intellij

object CommonBundle {
  fun getCancelButtonText() = "Cancel"
}

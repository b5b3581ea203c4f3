// Stand-in for IntelliJ Platform's DialogWrapper, on a real JDialog.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.*
import java.awt.event.*
import javax.swing.*

interface DialogWrapperDialog {
  val dialogWrapper: DialogWrapper
}

abstract class DialogWrapper(project: Project?) {
  companion object {
    const val NEXT_USER_EXIT_CODE = 2
  }

  private inner class Dialog : JDialog(null as Frame?), DialogWrapperDialog {
    override val dialogWrapper get() = this@DialogWrapper
  }

  val window: JDialog = Dialog()
  val disposable = Disposer.newDisposable()
  val cancelAction: Action = object : AbstractAction(CommonBundle.getCancelButtonText()) {
    override fun actionPerformed(e: ActionEvent?) = doCancelAction()
  }
  private val buttons = HashMap<Action, JButton>()
  var title: String by window::title
  var isUndecorated: Boolean
    get() = window.isUndecorated
    set(value) = window.setUndecorated(value)
  var isResizable: Boolean
    get() = window.isResizable
    set(value) = window.setResizable(value)
  var isModal: Boolean
    get() = window.isModal
    set(value) = window.setModal(value)
  val isShowing get() = window.isShowing

  protected fun init() {
    window.contentPane = JPanel(BorderLayout()).apply {
      add(createCenterPanel(), BorderLayout.CENTER)
      add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        createActions().forEach { add(JButton(it).also { button -> buttons[it] = button }) }
      }, BorderLayout.SOUTH)
    }
    window.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = doCancelAction()
    })
  }

  protected abstract fun createCenterPanel(): JComponent?
  protected open fun createActions(): Array<Action> = arrayOf(cancelAction)
  open fun getPreferredFocusedComponent(): JComponent? = null
  fun getButton(action: Action) = buttons[action]
  fun setCancelButtonText(text: String) = cancelAction.putValue(Action.NAME, text)
  fun pack() = window.pack()

  fun show() {
    window.setLocationRelativeTo(null)
    window.isVisible = true
    getPreferredFocusedComponent()?.requestFocusInWindow()
  }

  open fun doCancelAction() = close(1)

  /**
   * The exit code is ignored here, while IntelliJ Platform's DialogWrapper keeps it for
   * getExitCode.
   */
  fun close(exitCode: Int) {
    window.dispose()
    Disposer.dispose(disposable)
  }
}

/*
 * Shows a non-modal progress dialog driven by a StateFlow of ProgressDialogStatus, updating the
 * icon, message, fix links, cancel button text and title for each status. The constructor builds
 * the UI, renders the current status, then collects later statuses in dialogScope. Cancelling that
 * scope marks the dialog cancelled and closes it, and disposing the dialog cancels the scope.
 * asConnectionProgress exposes the dialog to connection code, which may show it but whose close
 * requests are ignored.
 */
package com.intellij.station.frontend.split

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.util.ui.JBUI
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.comms.ConnectionProgressWindow

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class ToolboxConnectDialog(
  val dialogScope: CoroutineScope,
  val statusInDialog: StateFlow<ProgressDialogStatus>,
  val terminationRequest: () -> Unit,
) : DialogWrapper(null) {

  private val PROGRESS_ICON = SpinningProgressIcon()
  /**
   * Becomes true once dialogScope is cancelled; the connection view reports it and refuses to show
   * the dialog afterwards.
   */
  private val _isCancelled = MutableStateFlow(false)
  private lateinit var problemLabel: JEditorPane
  private lateinit var problemFixRow: Placeholder
  private lateinit var spinnerIcon: JLabel

  init {
    title = PlatformFrontendSplitBundle.message("jetbrains.client.tm")
    isUndecorated = false
    isResizable = false
    isModal = false
    // Must run before updateDialogState, because it calls createCenterPanel, which assigns the
    // lateinit fields that updateDialogState writes.
    init()

    // Fills the dialog synchronously before the collector starts; collectLatest then drops an
    // in-progress update when a newer status arrives.
    updateDialogState(statusInDialog.value)
    dialogScope.launch {
      statusInDialog.collectLatest {
        updateDialogState(it)
      }
    }

    // Fires on any cancellation of dialogScope, including the one triggered by the Disposer hook
    // below.
    dialogScope.awaitCancellationAndInvoke {
      _isCancelled.emit(true)
      closeProgress()
    }

    // Ties the scope to the dialog's lifetime, so closing the dialog stops the status collector.
    Disposer.register(disposable) {
      dialogScope.cancel()
    }
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        spinnerIcon = icon(PROGRESS_ICON)
          .align(AlignY.TOP)
          .customize(UnscaledGaps(right = 8))
          .component

        panel {
          row {
            problemLabel = text("")
              .customize(UnscaledGaps(bottom = 16))
              .component
          }
          row {
            problemFixRow = placeholder()
          }
        }.align(AlignY.TOP)
      }
    }.withBorder(JBUI.Borders.empty(24, 12, 8, 12)).withPreferredWidth(426).withMinimumWidth(426).withMaximumWidth(426)
      .withMinimumHeight(100)
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return getButton(cancelAction)
  }

  private fun updateDialogState(status: ProgressDialogStatus) {
    problemLabel.text = status.message
    spinnerIcon.icon = when (status.type) {
      StatusType.Progress -> PROGRESS_ICON
      StatusType.Error -> AllIcons.General.Warning
      StatusType.FatalError -> AllIcons.General.Error
    }

    // On a fatal error the button reads as exit but still runs doCancelAction, and so
    // terminationRequest.
    setCancelButtonText(
      if (status.type == StatusType.FatalError) ApplicationBundle.message("command.exit") else CommonBundle.getCancelButtonText())

    // The fix links are rebuilt on every status; a status without fixes clears the row.
    if (status.fixes.isNotEmpty()) {
      problemFixRow.component = panel {
        row {
          status.fixes.forEach { fix ->
            val link = ActionLink(fix.actionText).apply {
              // Keeps a disabled link visible, greyed out, instead of hiding it.
              isAutoHideOnDisable = false
            }
            link.addActionListener {
              // A non-repeatable fix disables its link before running, so a second click cannot
              // apply it again.
              if (!fix.isRepeatable) {
                link.isEnabled = false
              }
              fix.applyFix()
            }
            cell(link).customize(UnscaledGaps(right = 24))
          }
        }
      }
    }
    else {
      problemFixRow.component = null
    }

    title = status.product?.ideName ?: PlatformFrontendSplitBundle.message("jetbrains.client.tm")
    // Resizes to the new content; only the height can change, since the width is pinned at 426.
    pack()
  }

  override fun createActions(): Array<Action> {
    return arrayOf(cancelAction)
  }

  override fun doCancelAction() {
    // Runs before the dialog closes, so the owner is asked to stop the connection first.
    terminationRequest()
    super.doCancelAction()
  }

  fun closeProgress() {
    logger.debug { "Closing progress dialog" }
    close(NEXT_USER_EXIT_CODE)
  }

  fun asConnectionProgress(): ConnectionProgressWindow {
    return object : ConnectionProgressWindow {
      override val isCancelled: Flow<Boolean>
        get() = _isCancelled

      override fun show() {
        val isCancelled = _isCancelled.value
        // Skipping the show after cancellation keeps a late connection callback from reopening a
        // dialog whose scope has already ended.
        if (!this@ToolboxConnectDialog.isShowing && !isCancelled) {
          logger.debug { "Showing progress dialog from connection" }
          this@ToolboxConnectDialog.show()
        }
        else {
          logger.debug { "Not showing the progress: isShowing - ${this@ToolboxConnectDialog.isShowing}, isCancelled -$isCancelled" }
        }
      }

      override fun notifyConnectionEstablished() {
        logger.debug { "Ignoring request to close progress dialog on connection" }
      }

      override fun close() {
        logger.debug { "Ignored request to close progress dialog" }
      }
    }
  }
}

/*
 * Merges the station connection state, the status reported by the station and a temporary
 * host-restart flag into one status for the progress dialog and another for the editor
 * notification service. Coroutines in a supervisor child scope of the handler lifetime recompute
 * both whenever an input flow changes. Window-manager and AWT listeners keep a flag saying whether
 * any project frame or visible frontend frame dialog exists. trackConnectionProgress shows the
 * connect dialog on the EDT only while that flag is false.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapperDialog
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.WindowManagerListener
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.ui.StartupUiUtil
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.link.LinkConnectionUtil
import com.jetbrains.thinclient.lux.swing.LuxFrontendFrame
import java.awt.AWTEvent
import java.awt.Window
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Tracks [StationConnectionStatus] and [StatusFromStation] and calculates status
 * to display in progress dialog and in editor.
 * In progress dialog creates [ToolboxConnectDialog] if there is no another dialog yet.
 */
internal class ToolboxProgressHandler(private val handlerLifetime: LifetimeDefinition,
                                      private val toolboxLink: ToolboxLink) {
  /**
   * Written from outside this class; it starts as Connecting, so the first dialog status reports
   * connection progress.
   */
  val stationConnectionStatus: MutableStateFlow<StationConnectionStatus> = MutableStateFlow(StationConnectionStatus.Connecting)
  /**
   * Null means the station has reported nothing yet.
   */
  val statusReportedByStation: MutableStateFlow<StatusFromStation?> = MutableStateFlow(null)
  /**
   * Stays true for the registry delay after a host restart event and is used to mask
   * restart-related station problems in the dialog.
   */
  val hostIsRestarting: MutableStateFlow<Boolean> = MutableStateFlow(false)
  val hasActiveFrame: MutableStateFlow<Boolean> = MutableStateFlow(false)

  /**
   * Supervisor, so a failing collector does not cancel the other collectors or the dialogs created
   * in child scopes.
   */
  private val progressScope = handlerLifetime.coroutineScope.childScope("ToolboxProgressHandler", supervisor = true)
  /**
   * Set synchronously so a dialog created before the combine below first emits already has a
   * status.
   */
  val statusInDialog = MutableStateFlow(createProgressDialogStatus(stationConnectionStatus.value, null))

  /**
   * Reused by getOrCreateConnectDialog while its scope is still active.
   */
  private var activeConnectDialog: ToolboxConnectDialog? = null

  init {
    progressScope.launch {
      // collectLatest cancels a pending delay when a new event arrives. With the default 10000 ms,
      // events at 0 s and 4 s keep the flag true until 14 s.
      LinkConnectionUtil.hostRestartEvent().collectLatest {
        hostIsRestarting.emit(true)

        delay(Registry.intValue("station.frontend.client.hide.errors.on.host.restart.delay.ms",
                                10000
        ).toDuration(DurationUnit.MILLISECONDS))

        hostIsRestarting.emit(false)
      }
    }

    progressScope.launch {
      // StateFlows always hold a value, so combine emits at once and then on every change of any
      // of the three.
      combine(
        stationConnectionStatus,
        statusReportedByStation,
        hostIsRestarting,
      ) { connectionStatus, statusFromStation, isRestarting ->
        createProgressDialogStatus(connectionStatus, skipErrorFromStationOnHostRestart(statusFromStation, isRestarting))
      }.collect { statusInDialog.value = it }
    }

    progressScope.launch {
      // The editor status uses the raw station status, without the host-restart masking.
      combine(
        stationConnectionStatus,
        statusReportedByStation,
        ::createInEditorStatus,
      ).collect { service<ToolboxProblemEditorNotificationService>().statusInEditor.value = it }
    }

    // The connection is bound to progressScope, so the subscription ends with it.
    application.messageBus.connect(progressScope)
      .subscribe(WindowManagerListener.TOPIC, object : WindowManagerListener {
        override fun onFramesChanged() {
          // A StateFlow ignores an equal value, so repeated checks with an unchanged result do not
          // restart collectors such as trackConnectionProgress.
          hasActiveFrame.tryEmit(hasActiveFrameWindow())
        }
      })

    // Re-check frames whenever a window is opened, closed or changes its state
    StartupUiUtil.addAwtListener(AWTEvent.WINDOW_STATE_EVENT_MASK or AWTEvent.WINDOW_EVENT_MASK, handlerLifetime.createNestedDisposable()) {
      val source = it.source
      if (source is Window) {
        hasActiveFrame.tryEmit(hasActiveFrameWindow())
      }
    }
    // The listeners only fire on later changes, so the current state is computed once here.
    hasActiveFrame.tryEmit(hasActiveFrameWindow())
  }

  private fun hasActiveFrameWindow(): Boolean {
    return !WindowManager.getInstance().allProjectFrames.isEmpty() ||
           Window.getWindows().any { it is DialogWrapperDialog && it.dialogWrapper is LuxFrontendFrame && it.isVisible }
  }

  /**
   * While the remote host is restarting, replaces a missing status or a known restart problem with a restarting progress status.
   */
  internal fun skipErrorFromStationOnHostRestart(statusFromStation: StatusFromStation?, hostIsRestarting: Boolean): StatusFromStation? {
    if (hostIsRestarting) {
      // Only these problem ids are masked during a restart; any other station error is still
      // shown.
      val isKnownRestartProblem = setOf("IDE_NOT_RUNNING", "IDE_NOT_REM_DEV_HOST", "MULTIPLE_IDES_RUNNING").contains(statusFromStation?.problemId)
      if (statusFromStation == null || isKnownRestartProblem) {
        return StatusFromStation(StationFrontendSplitBundle.message("station.status.remote.host.is.restarting.progress"),
                                 StatusType.Progress, null, emptyList())
      }
    }
    return statusFromStation
  }

  internal fun createProgressDialogStatus(stationConnectionStatus: StationConnectionStatus,
                                          statusFromStation: StatusFromStation?) : ProgressDialogStatus {
    val messages = arrayListOf<@Nls String>()

    // A Connected state contributes no message.
    messages.addIfNotNull(if (stationConnectionStatus is StationConnectionStatus.Connected) null else stationConnectionStatus.message)
    messages.addIfNotNull(statusFromStation?.message)

    // For example, Connected with no station status gives the waiting message, while Connecting
    // plus a station message gives both, joined by a line break.
    val combinedMessage = if (messages.isEmpty()) PlatformFrontendSplitBundle.message("message.waiting.for.host.unattended")
    else messages.joinToString("<br/>")

    // The most severe type wins. A connection Error with a station Progress yields Error, and
    // FatalError beats both.
    val types = listOfNotNull(stationConnectionStatus.type, statusFromStation?.type)
    val combinedType = when {
      types.any { it == StatusType.FatalError } -> {
        StatusType.FatalError
      }
      types.any { it == StatusType.Error } -> {
        StatusType.Error
      }
      else -> StatusType.Progress
    }

    // Fixes come only from the station.
    val fixes = statusFromStation?.fixes ?: emptyList()
    val product = IntelliJPlatformProduct.fromProductCode(toolboxLink.productCode)

    return ProgressDialogStatus(combinedMessage, combinedType, fixes, product)
  }

  internal fun createInEditorStatus(connectionStatus: StationConnectionStatus, statusFromStation: StatusFromStation?): InEditorStatus? {
    // A connection that is not Connected overrides the station status and offers no fixes. When
    // connected with no station status, the result is null.
    return if (connectionStatus !is StationConnectionStatus.Connected) {
      InEditorStatus(connectionStatus.message, connectionStatus.type, emptyList())
    }
    else {
      statusFromStation?.let {
        InEditorStatus(
          StationFrontendSplitBundle.message("station.problem.editor.notification.prefix", it.message),
          it.type,
          it.fixes,
        )
      }
    }
  }

  fun closeClient() {
    logger.info("Closing client")
    // Terminating the lifetime ends its coroutine scope and the scopes and disposables derived
    // from it here.
    handlerLifetime.terminate()
  }

  suspend fun trackConnectionProgress() {
    // This runs on the EDT with any modality, so it still works while modal dialogs are open.
    withContext(uiContext()) {
      // Shows the connect dialog while no IDE frame is open; once one opens, cancels the dialog's scope, which closes it.
      hasActiveFrame.collectLatest { hasFrame ->
        if (hasFrame) return@collectLatest
        val dialog = getOrCreateConnectDialog()
        dialog.asConnectionProgress().show()
        try {
          // Keeps the dialog open until collectLatest cancels this block on a new flag value or
          // the caller is cancelled. The finally block then cancels the dialog scope.
          awaitCancellation()
        }
        finally {
          dialog.dialogScope.cancel()
        }
      }
    }
  }

  @RequiresEdt
  fun getOrCreateConnectDialog(): ToolboxConnectDialog {
    val activeDialog = activeConnectDialog
    // Once a dialog's scope is cancelled, the next call builds a new dialog with a fresh scope
    // instead of reusing it.
    if (activeDialog != null && activeDialog.dialogScope.isActive) {
      return activeDialog
    }
    return createConnectDialog().also { activeConnectDialog = it }
  }

  private fun createConnectDialog(): ToolboxConnectDialog {
    // As a child of progressScope, the dialog ends when the handler does. The dialog gets the
    // shared status flow and closeClient as its close action.
    val dialogScope = progressScope.childScope("ToolboxConnectDialog", uiContext())
    return ToolboxConnectDialog(dialogScope, statusInDialog, ::closeClient)
  }

  private fun uiContext(): CoroutineContext {
    return Dispatchers.EDT + ModalityState.any().asContextElement()
  }
}

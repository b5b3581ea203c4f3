// Stand-in for JetBrains Client's link connection: a TCP session with the remote IDE on loopback, shown as a project frame.
package com.jetbrains.thinclient.link

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.EditorNotifications
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.comms.ConnectionProgressProvider
import java.awt.event.*
import java.net.*
import javax.swing.JFrame
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*

class ConnectionFlowArguments(val url: URI, val userName: String)

interface LinkConnectionFlow {
  val name: String
  suspend fun connect()
}

object LinkConnectionUtil {
  private val logger = Logger.getInstance(javaClass)
  internal val state = MutableStateFlow<ConnectionStateKind>(ConnectionStateKind.Connecting)
  internal val hostRestarts = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  fun reportUnexpectedError(message: String) = logger.warn("Unexpected error: $message")
  fun isUnableToConnectError(e: Throwable) = e is ConnectException
  fun getConnectionState() = state.value
  fun hostRestartEvent(): Flow<Unit> = hostRestarts
}

abstract class LinkConnectionLoop(private val userName: String) {
  private val links = Channel<URI>(Channel.CONFLATED)
  @Volatile
  private var session: Socket? = null
  @Volatile
  private var reconnect = true

  /** Returns whether to try the link again. */
  abstract suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean): Boolean
  abstract fun terminate()

  fun newConnection(link: URI) {
    links.trySend(link)
  }

  fun requestDisconnect(reconnect: Boolean) {
    this.reconnect = reconnect
    session?.close()
  }

  suspend fun runConnectionTrackerLoop(scope: CoroutineScope) {
    links.receiveAsFlow().collectLatest { link ->
      LinkConnectionUtil.state.value = ConnectionStateKind.Connecting
      var isInitialConnection = true
      while (true) {
        try {
          connect(link, scope.coroutineContext[ConnectionProgressProvider])
          if (!reconnect) break
          isInitialConnection = false
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Exception) {
          if (!handleConnectionFailure(e, isInitialConnection)) break
        }
      }
    }
  }

  private suspend fun connect(link: URI, progressProvider: ConnectionProgressProvider?) {
    val progress = withContext(Dispatchers.EDT) { progressProvider?.createProgressWindow()?.apply { show() } }
    val socket = withContext(Dispatchers.IO) { Socket(link.host, link.port) }
    session = socket
    reconnect = true
    socket.getOutputStream().write("$userName\n".toByteArray())
    progress?.notifyConnectionEstablished()
    LinkConnectionUtil.state.value = ConnectionStateKind.Connected
    val project = Project(link.path.trim('/'))
    val frame = withContext(Dispatchers.EDT) { openFrame(project) }
    val ended = CompletableDeferred<Unit>()
    thread(isDaemon = true) {
      runCatching { socket.getInputStream().bufferedReader().forEachLine { if (it == "restart") LinkConnectionUtil.hostRestarts.tryEmit(Unit) } }
      ended.complete(Unit)
    }
    try {
      ended.await()
    }
    finally {
      socket.close()
      LinkConnectionUtil.state.value = ConnectionStateKind.Terminated
      withContext(NonCancellable + Dispatchers.EDT) {
        ProjectManager.getInstance().openProjects -= project
        WindowManager.getInstance().removeFrame(frame)
        frame.dispose()
        progress?.close()
      }
    }
  }

  private fun openFrame(project: Project) = JFrame(project.name).apply {
    project.fileEditors.forEach { contentPane.add(it.component) }
    defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
    addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = terminate()
    })
    setSize(640, 400)
    isVisible = true
    ProjectManager.getInstance().openProjects += project
    WindowManager.getInstance().addFrame(this)
    EditorNotifications.getInstance(project).updateAllNotifications()
  }
}

/*
 * This is the shared setup for the Toolbox tests. Each test gets a fresh stub Application and
 * ToolboxApp, and open() runs ToolboxConnectionFlow on a link, then takes the handler from the
 * app-level ToolboxConnectionHolder. The helpers block on Toolbox's message channel, poll
 * conditions, find the visible dialog and its nested components, and gather every
 * java.util.logging message into logged. tearDown closes the client and stops Toolbox, then waits
 * until no dialog or frame is left.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogWrapperDialog
import com.intellij.openapi.wm.WindowManager
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.thinclient.link.ConnectionFlowArguments
import com.jetbrains.toolbox.ToolboxApp
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import javax.swing.JDialog
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

abstract class ToolboxTestCase {
  /**
   * This is a var so that a test can swap in a differently configured ToolboxApp before starting
   * it; tearDown stops whichever one is current.
   */
  var toolbox = ToolboxApp()
  private var handler: ToolboxLinkHandler? = null
  /**
   * This throws until open() has found a handler.
   */
  internal val linkHandler get() = handler!!
  /**
   * Each read gives the current value, which is why tests poll it with until.
   */
  internal val dialogStatus get() = linkHandler.progressHandler.statusInDialog.value
  val frames get() = WindowManager.getInstance().allProjectFrames

  @BeforeEach
  fun setUp() {
    // logged lives in the companion and is shared across tests, so it is emptied first.
    logged.clear()
    ApplicationManager.setApplication(Application())
  }

  @AfterEach
  fun tearDown() {
    // The handler stays null if open() never found one, and then nothing is closed.
    handler?.progressHandler?.closeClient()
    toolbox.stop()
    // This waits up to 10 s so that the next test starts with no dialog or frame.
    until { dialog() == null && frames.isEmpty() }
  }

  internal fun open(link: String = "toolbox://plugin/env/ide#p=IU"): ToolboxLinkHandler? {
    runBlocking { ToolboxConnectionFlow(ConnectionFlowArguments(URI(link), "user")).connect() }
    // The field is only updated when the holder has a handler, and the holder may still give one
    // set by an earlier open.
    return service<ToolboxConnectionHolder>().linkHandler?.also { handler = it }
  }

  /**
   * This fails with a timeout if Toolbox receives nothing within 5 s.
   */
  fun received(): ClientToToolboxMessage = runBlocking { withTimeout(5000) { toolbox.received.receive() } }

  fun send(message: ToolboxToClientMessage) = runBlocking { toolbox.send(message) }

  /**
   * The condition is polled every 20 ms, usually against state changed by other threads, and an
   * IllegalStateException("Timed out") is thrown after 10 s.
   */
  fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      Thread.sleep(20)
    }
  }

  /**
   * This gives the first visible dialog, or null if none is visible.
   */
  fun dialog() = Window.getWindows().firstOrNull { it is DialogWrapperDialog && it.isVisible } as JDialog?

  fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  companion object {
    /**
     * The list is copy-on-write because log records arrive from other threads while tests read it.
     */
    val logged = CopyOnWriteArrayList<String>()

    init {
      // A handler on the root logger receives every logger's records, including the stub Logger
      // and the Notification stub's warnings. It is installed once, when the class loads.
      java.util.logging.Logger.getLogger("").addHandler(object : Handler() {
        override fun publish(record: LogRecord) {
          logged += record.message
        }
        override fun flush() {}
        override fun close() {}
      })
    }
  }
}

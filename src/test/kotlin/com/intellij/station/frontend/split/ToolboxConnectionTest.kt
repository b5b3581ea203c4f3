/*
 * These tests run a Toolbox link from start to end against a ToolboxApp that is registered on the
 * in-memory station. Each test starts Toolbox, its IDE or neither, opens a link through
 * ToolboxTestCase.open, and then checks four things: what Toolbox receives, the dialog status, the
 * open project frames, and whether the handler's Toolbox connection scope is still active. The
 * last two tests collect Toolbox logs through the single ThinClientLocalLogFileProvider. Those
 * tests use three setups: no Toolbox, a Toolbox whose log file is missing, and a Toolbox without
 * the log collection endpoint.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.project.Project
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage.ConnectionRequest
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.NewLink
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.ProblemReport
import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider
import com.jetbrains.toolbox.ToolboxApp
import java.net.ServerSocket
import java.nio.file.Files
import java.util.ServiceLoader
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ToolboxConnectionTest : ToolboxTestCase() {
  @Test
  fun `a Toolbox link asks Toolbox for a connection, other links are reported`() {
    // Toolbox is started before the link is opened, so the first ConnectionRequest can be received
    // right away.
    toolbox.start()
    val handler = open()
    assertEquals(ConnectionRequest("plugin", "env", "ide"), received())
    // One link has the wrong scheme and one has only two path segments. The log is cleared each
    // round so that the first link's message cannot pass the second check.
    for (link in listOf("http://plugin/env/ide", "toolbox://plugin/env")) {
      logged.clear()
      // The holder still gives the first handler, so an unsupported link installs no new one.
      assertSame(handler, open(link))
      assertTrue(logged.any { "The link is not supported" in it })
    }
  }

  @Test
  fun `Toolbox not running is shown and the connection is retried`() {
    // Nothing is registered as Toolbox yet, so the station client throws ConnectException("Toolbox
    // is not running"), and that text is expected in the dialog.
    open()
    until { dialogStatus.type == StatusType.Error && "Toolbox is not running" in dialogStatus.message }
    toolbox.start()
    // A request that arrives only after the late start shows that the failed connection was
    // retried.
    assertTrue(received() is ConnectionRequest)
    toolbox.disconnect()
    // A second request after disconnect shows that a closed connection is opened again.
    assertTrue(received() is ConnectionRequest)
  }

  @Test
  fun `an endpoint unknown to Toolbox ends the Toolbox connection`() {
    // This Toolbox serves no endpoint at all, so a fatal status is expected, and the scope ends
    // instead of retrying.
    toolbox = ToolboxApp(endpoints = emptySet())
    toolbox.start()
    open()
    until { dialogStatus.type == StatusType.FatalError }
    until { !linkHandler.toolboxConnectionScope.isActive }
  }

  @Test
  fun `a link connects the client to the IDE until seamless reconnect is impossible`() {
    // The IDE is started first, so the link Toolbox hands out can open exactly one frame.
    toolbox.ide.start()
    toolbox.start()
    open()
    until { frames.size == 1 }
    send(ProblemReport("1", "RESTARTED", "Restarted", seamlessReconnectImpossible = true))
    until { frames.isEmpty() }
    // The frame closes, but the Toolbox connection must outlive it.
    assertTrue(linkHandler.toolboxConnectionScope.isActive)
  }

  @Test
  fun `a link that cannot connect asks Toolbox for a new one`() {
    toolbox.start()
    open()
    received()
    // Binding port 0 picks a free port, and use closes the socket at once, so the link points at a
    // port that is no longer listening.
    val closedPort = ServerSocket(0).use { it.localPort }
    send(NewLink("tcp://localhost:$closedPort/project"))
    assertTrue(received() is ConnectionRequest)
  }

  @Test
  fun `the client closes once the IDE has ended the session`() {
    toolbox.ide.start()
    toolbox.start()
    open()
    until { frames.size == 1 }
    // Once the IDE is stopped, the whole client is expected to end, not only the frame.
    toolbox.ide.stop()
    until { !linkHandler.toolboxConnectionScope.isActive }
  }

  @Test
  fun `a broken link closes the client`() {
    toolbox.start()
    open()
    received()
    // Here the link has no port. Unlike the refused port above, this ends the Toolbox connection
    // instead of asking for a new link.
    send(NewLink("tcp://localhost/project"))
    until { !linkHandler.toolboxConnectionScope.isActive }
  }

  /**
   * single() requires exactly one provider on the classpath.
   */
  private val logs = ServiceLoader.load(ThinClientLocalLogFileProvider::class.java).single()

  private fun collectLogs() = runBlocking { logs.alternateLogCollectionFlow(Project("project")) }

  @Test
  fun `Toolbox logs are collected through the Toolbox link`() = runBlocking {
    assertNull(logs.receiveLogsFilePath())
    // Before any Toolbox connection there is no path, and the first value is false, the same
    // result the old-Toolbox case below expects.
    assertEquals(false to null, collectLogs())
    toolbox.start()
    open()
    received()
    assertEquals(toolbox.logFile, logs.receiveLogsFilePath())
    // The returned path is Toolbox's own log, which already records the request made by open.
    assertTrue("ConnectionRequest" in Files.readString(toolbox.logFile))
    assertEquals(true to toolbox.logFile, collectLogs())
    // The progress stub logs title and fraction, and withBackgroundProgress prefixes the project
    // name, so the line reads "project: Collecting logs: 1.0".
    assertTrue(logged.any { it.endsWith("Collecting logs: 1.0") })
  }

  @Test
  fun `a failed log collection is notified, and an old Toolbox falls back`() {
    // The log file lies in a "missing" folder that was never created under a fresh temp directory,
    // so collection fails: it gives true to null and logs the notification.
    toolbox = ToolboxApp(logFile = Files.createTempDirectory("toolbox").resolve("missing/toolbox.log"))
    toolbox.start()
    open()
    assertEquals(true to null, collectLogs())
    assertTrue(logged.any { "Failed to collect logs" in it })
    toolbox.stop()
    // This Toolbox lacks LogCollectionServiceMetaInfo, and collection then gives false to null.
    toolbox = ToolboxApp(endpoints = setOf(ClientRemoteConnectionService, RequestToolboxLogsMetaInfo))
    toolbox.start()
    assertEquals(false to null, collectLogs())
  }
}

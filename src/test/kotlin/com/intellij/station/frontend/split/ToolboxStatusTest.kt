/*
 * These tests cover how a Toolbox ProblemReport reaches the user. Without a frame, it shows in the
 * connect dialog, with its title, icon, fix links and a Cancel or Exit button. With a frame, it
 * shows as a banner above the editor. During a host restart, it is shown as progress for a time.
 * The last test calls the progress handler's status-combining functions directly. The UI tests
 * drive Swing through invokeAndWait and poll the dialog's component tree with until.
 */
package com.intellij.station.frontend.split

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.ProjectManager
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage.ProblemFixExecute
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.NewLink
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.NoProblemReport
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.ProblemReport
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.components.ActionLink
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.coroutines.isActive
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ToolboxStatusTest : ToolboxTestCase() {
  /**
   * The two fixes are sent back by index: 0 is "Start", which is not repeatable, and 1 is "Retry",
   * which is repeatable. The uid "7" comes back with them.
   */
  private val problem = ProblemReport("7", "IDE_NOT_RUNNING", "IDE is down", listOf(ProblemReport.Action("Start", false), ProblemReport.Action("Retry", true)))

  /**
   * This searches the whole component tree recursively and fails if no dialog is visible.
   */
  private fun links() = dialog()!!.contentPane.all().filterIsInstance<ActionLink>()

  private fun connectAndReport(message: ProblemReport) {
    toolbox.start()
    open()
    // The first ConnectionRequest is consumed here, so later received() calls see only the fix
    // messages.
    received()
    send(message)
  }

  @Test
  fun `a problem shows in the connect dialog, its fixes reach Toolbox, and Cancel closes the client`() {
    connectAndReport(problem)
    // The title is the ideName of the IU product named by #p=IU in the default link.
    until { dialog()?.title == "IntelliJ IDEA Ultimate" && links().size == 2 }
    // A non-fatal problem shows the warning icon in the first label.
    assertSame(AllIcons.General.Warning, dialog()!!.contentPane.all().filterIsInstance<JLabel>().first().icon)
    val start = links().first()
    // Clicking through invokeAndWait finishes the click on the event thread before waiting for
    // Toolbox's message.
    SwingUtilities.invokeAndWait { start.doClick() }
    assertEquals(ProblemFixExecute("7", 0), received())
    // Start is not repeatable, so it is disabled after one use, and the ActionLink stub also hides
    // it.
    assertFalse(start.isEnabled)
    send(NoProblemReport)
    // NoProblemReport must remove the fixes and return the dialog to plain progress.
    until { links().isEmpty() && dialogStatus.type == StatusType.Progress }
    // The button is found by the text from CommonBundle.getCancelButtonText.
    SwingUtilities.invokeAndWait { dialog()!!.contentPane.all().filterIsInstance<JButton>().single { it.text == "Cancel" }.doClick() }
    until { !linkHandler.toolboxConnectionScope.isActive && dialog() == null }
  }

  @Test
  fun `a fatal problem shows Exit and ends the Toolbox connection`() {
    // A fatal copy of the same problem must show Exit and the error icon, and the Toolbox
    // connection ends on its own.
    connectAndReport(problem.copy(isFatal = true))
    until { dialog()?.contentPane?.all()?.any { it is JButton && it.text == "Exit" } == true }
    assertSame(AllIcons.General.Error, dialog()!!.contentPane.all().filterIsInstance<JLabel>().first().icon)
    until { !linkHandler.toolboxConnectionScope.isActive }
  }

  @Test
  fun `with a frame open, the dialog closes and the problem shows above the editor`() {
    connectAndReport(problem)
    until { dialog() != null }
    // The IDE is started only after the dialog is up. The NewLink then opens a frame, which must
    // replace the dialog.
    toolbox.ide.start()
    send(NewLink(toolbox.ide.link))
    until { frames.size == 1 && dialog() == null }
    // The Project stub has a single README.md editor, and its notifications panel holds the
    // banner.
    val banner = ProjectManager.getInstance().openProjects.single().fileEditors.single().notifications
    until { banner.components.any { it is EditorNotificationPanel } }
    // The banner label prefixes the problem description with "Toolbox: ".
    assertTrue(banner.all().any { it is JLabel && it.text == "Toolbox: IDE is down" })
    // Index 1 is the "Retry" link, so the fix index sent is 1.
    SwingUtilities.invokeAndWait { banner.all().filterIsInstance<ActionLink>()[1].doClick() }
    assertEquals(ProblemFixExecute("7", 1), received())
  }

  @Test
  fun `while the host restarts, a known restart problem shows as progress for the registry delay`() {
    // The Registry stub reads this system property, which sets a 2000 ms delay.
    System.setProperty("station.frontend.client.hide.errors.on.host.restart.delay.ms", "2000")
    toolbox.ide.start()
    // An "OTHER" problem is expected to show as an Error even with the frame open.
    connectAndReport(problem.copy(problemId = "OTHER"))
    until { frames.size == 1 && dialogStatus.type == StatusType.Error }
    toolbox.ide.notifyRestart()
    send(problem)
    until { dialogStatus.message == "Remote host is restarting…" && dialogStatus.type == StatusType.Progress }
    // After the 2000 ms delay, well inside until's 10 s window, the real description must replace
    // the restart text.
    until { dialogStatus.message == "IDE is down" }
  }

  @Test
  fun `dialog and editor statuses combine the Toolbox connection and the reported problem`() {
    // Toolbox is never started here; only the handler's functions are called.
    val handler = open()!!.progressHandler
    val error = StatusFromStation("Broken", StatusType.FatalError, "OTHER", emptyList())
    val notRunning = StationConnectionStatus.Error("Not running", false)
    // The two messages are joined with <br/>. The type comes from the fatal problem and the
    // product from #p=IU.
    assertEquals(ProgressDialogStatus("Not running<br/>Broken", StatusType.FatalError, emptyList(), IntelliJPlatformProduct.IDEA),
                 handler.createProgressDialogStatus(notRunning, error))
    assertEquals(StatusType.Progress, handler.createProgressDialogStatus(StationConnectionStatus.Connected, null).type)
    // An error passed with true comes back unchanged, and null passed with false stays null.
    assertSame(error, handler.skipErrorFromStationOnHostRestart(error, true))
    assertNull(handler.skipErrorFromStationOnHostRestart(null, false))
    // The editor status keeps only the connection error, as Error, and not the problem's
    // FatalError.
    assertEquals(InEditorStatus("Not running", StatusType.Error, emptyList()), handler.createInEditorStatus(notRunning, error))
    assertNull(handler.createInEditorStatus(StationConnectionStatus.Connected, null))
  }
}

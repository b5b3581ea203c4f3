// The host's part: opens the Toolbox link given as argument as JetBrains Client would, with the Toolbox App stand-in running.
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.station.frontend.split.ToolboxConnectionFlow
import com.intellij.station.frontend.split.ToolboxConnectionHolder
import com.intellij.station.frontend.split.ToolboxProblemEditorNotificationService
import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider
import com.jetbrains.thinclient.link.ConnectionFlowArguments
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager
import com.jetbrains.toolbox.ToolboxApp
import java.net.URI
import java.util.ServiceLoader
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>): Unit = runBlocking {
  ToolboxApp().start()
  // args.single() throws unless exactly one argument, the link, is given; the OS user name is
  // passed alongside it.
  ToolboxConnectionFlow(ConnectionFlowArguments(URI(args.single()), System.getProperty("user.name"))).connect()
  // If connect() left no link handler in the holder, there is nothing to watch, so the process
  // exits with status 1.
  val progressHandler = service<ToolboxConnectionHolder>().linkHandler?.progressHandler ?: exitProcess(1)
  // Both status streams print from child coroutines, so output appears as it arrives while main
  // waits below.
  launch { progressHandler.statusInDialog.collect { println("Dialog: ${it.product?.ideName} ${it.type}: ${it.message}") } }
  launch { service<ToolboxProblemEditorNotificationService>().statusInEditor.collect { println("Editor: $it") } }
  launch {
    // Suspends until hasActiveFrame emits true; the log providers then get the first open project,
    // and first() throws if none is open.
    progressHandler.hasActiveFrame.first { it }
    for (provider in ServiceLoader.load(ThinClientLocalLogFileProvider::class.java)) {
      println("Log ${provider.logEntryPath}: ${provider.receiveLogsFilePath()}")
      println("Collected: ${provider.alternateLogCollectionFlow(ProjectManager.getInstance().openProjects.first())}")
    }
  }
  // exitProcess(0) ends the still-running collectors once the client exit job completes.
  ThinClientWelcomeManager.clientExit.join()
  exitProcess(0)
}

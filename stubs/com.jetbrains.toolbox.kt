// Stand-in for the Toolbox App and the remote IDE it manages: Toolbox registers on the in-memory station, answers
// connection requests with a link to the IDE (a loopback server socket) or with a problem whose fix starts the IDE,
// writes its own log and serves it.
package com.jetbrains.toolbox

import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServer
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.services.remoteDev.*
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.ProblemReport
import com.intellij.station.core.services.IdeStationServerService
import java.net.*
import java.nio.file.*
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*

class RemoteIde {
  @Volatile
  private var server: ServerSocket? = null
  private val sessions = CopyOnWriteArrayList<Socket>()

  val isRunning get() = server != null
  val link get() = "tcp://localhost:${server!!.localPort}/project"

  fun start() {
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server = it }
    thread(isDaemon = true) { runCatching { while (true) sessions += server.accept() } }
  }

  fun notifyRestart() = sessions.forEach { it.getOutputStream().write("restart\n".toByteArray()) }

  fun stop() {
    server?.close()
    server = null
    sessions.forEach(Socket::close)
    sessions.clear()
  }
}

class ToolboxApp(
  val logFile: Path = Files.createTempFile("toolbox", ".log"),
  private val endpoints: Set<ServiceMetaInfo<*, *>> = setOf(ClientRemoteConnectionService, RequestToolboxLogsMetaInfo, LogCollectionServiceMetaInfo),
) : StationServer {
  val ide = RemoteIde()
  val received = Channel<ClientToToolboxMessage>(Channel.UNLIMITED)
  private val clients = CopyOnWriteArrayList<SendChannel<Any?>>()
  private val startIdeProblems = CopyOnWriteArrayList<String>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun start() {
    log("Toolbox started")
    IdeStationServerService.getInstance().toolbox = this
  }

  fun stop() {
    IdeStationServerService.getInstance().toolbox = null
    disconnect()
    ide.stop()
  }

  fun disconnect() = clients.forEach { it.close() }

  suspend fun send(message: ToolboxToClientMessage) = clients.forEach { it.send(message) }

  private fun log(message: String) {
    runCatching { Files.writeString(logFile, "$message\n", CREATE, APPEND) }
  }

  override fun connect(endpoint: ServiceMetaInfo<*, *>, fromClient: ReceiveChannel<Any?>, toClient: SendChannel<Any?>) {
    if (endpoint !in endpoints) throw StationUnknownEndpointException(endpoint)
    log("Client connected to $endpoint")
    scope.launch {
      if (endpoint == LogCollectionServiceMetaInfo) return@launch collectLogs(fromClient.receive(), toClient)
      clients += toClient
      for (message in fromClient) handle(message as ClientToToolboxMessage, toClient)
      clients -= toClient
    }
  }

  override suspend fun request(endpoint: ServiceMetaInfo<*, *>, request: Any?): Any? {
    if (endpoint !in endpoints) throw StationUnknownEndpointException(endpoint)
    log("Client requested $request")
    return RequestToolboxLogsMetaInfo.Response(logFile.takeIf(Files::exists)?.toString())
  }

  private suspend fun handle(message: ClientToToolboxMessage, toClient: SendChannel<Any?>) {
    log("Received $message")
    when (message) {
      is ClientToToolboxMessage.ConnectionRequest -> toClient.send(if (ide.isRunning) ToolboxToClientMessage.NewLink(ide.link) else {
        val uid = UUID.randomUUID().toString().also(startIdeProblems::add)
        ProblemReport(uid, "IDE_NOT_RUNNING", "${message.targetIde} is not running", listOf(ProblemReport.Action("Start IDE", false)))
      })
      is ClientToToolboxMessage.ProblemFixExecute -> if (message.uid in startIdeProblems) {
        ide.start()
        log("Started ${ide.link}")
        toClient.send(ToolboxToClientMessage.NoProblemReport)
        toClient.send(ToolboxToClientMessage.NewLink(ide.link))
      }
    }
    received.send(message)
  }

  private suspend fun collectLogs(request: Any?, toClient: SendChannel<Any?>) {
    log("Log collection requested: $request")
    toClient.send(LogCollectionServiceMetaInfo.Response.IndeterminateProgress("Collecting Toolbox logs"))
    if (Files.exists(logFile)) {
      toClient.send(LogCollectionServiceMetaInfo.Response.Progress("Collecting Toolbox logs", 1.0))
      toClient.send(LogCollectionServiceMetaInfo.Response.Success(logFile.toString()))
    }
    else toClient.send(LogCollectionServiceMetaInfo.Response.Error("Toolbox log $logFile was not written"))
    toClient.close()
  }
}

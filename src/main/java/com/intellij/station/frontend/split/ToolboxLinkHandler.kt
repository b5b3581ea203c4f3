package com.intellij.station.frontend.split

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.util.coroutines.childScope
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.intellij.station.core.impl.StationSocketConnectionLoop
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.link.LinkConnectionLoop
import com.jetbrains.thinclient.link.LinkConnectionUtil
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * This entity is responsible for coordinating the Toolbox link and all connections with toolbox.
 */
class ToolboxLinkHandler private constructor(
  val serviceClient: StationServicesClient,
  val link: ToolboxLink,
  val userName: String,
) {
  companion object {
    fun create(
      serviceClient: StationServicesClient,
      link: ToolboxLink,
      userName: String,
    ): ToolboxLinkHandler {
      logger.info("Starting link connection to $serviceClient with $link")
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onLinkFlowInit(CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.LinkFlowType.Toolbox)
      return ToolboxLinkHandler(serviceClient, link, userName)
    }
  }

  private val handlerLifetime = LifetimeDefinition()
  private val handlerScope = handlerLifetime.coroutineScope.childScope("ToolboxLinkHandler")

  /**
   * Scope of the Toolbox connection loop, cancelled once it isn't possible to restore connection to Toolbox.
   */
  internal val toolboxConnectionScope = handlerLifetime.coroutineScope.childScope("ToolboxConnectionLoop")

  /**
   * Requests for a new link.
   */
  internal val linkRefreshRequest = MutableSharedFlow<Unit>(replay = 1)

  /**
   * Represents link fix request.
   */
  internal val fixProblemRequest = MutableSharedFlow<Pair<ToolboxToClientMessage.ProblemReport, Int>>()

  internal val progressHandler: ToolboxProgressHandler

  internal val linkConnectionLoop: TbxLinkConnectionLoop = TbxLinkConnectionLoop()

  init {
    TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler: started")
      .startSpan()
      .end()

    val handlerSpan = TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler")
      .startSpan()
    handlerLifetime.onTermination { handlerSpan.end() }

    ThinClientWelcomeManager.registerRemoteDevSession()
    ThinClientWelcomeManager.suppressAutomaticClientExit(handlerLifetime, "Toolbox Link is alive for $link")

    progressHandler = ToolboxProgressHandler(handlerLifetime, link)

    handlerScope.launch(ToolboxProgressHandlerElement(progressHandler) + Dispatchers.IO) {
      linkConnectionLoop.runConnectionTrackerLoop(this)
    }

    ToolboxStationConnectionLoop().launchStationLoop()

    handlerScope.launch { progressHandler.trackConnectionProgress() }
  }

  internal fun terminateToolboxConnection() {
    logger.info("Terminating toolbox connection, there will be no reconnect")
    toolboxConnectionScope.cancel()
  }

  internal inner class ToolboxStationConnectionLoop : StationSocketConnectionLoop<ClientToToolboxMessage, ToolboxToClientMessage>("Toolbox Link", ClientRemoteConnectionService) {
    fun launchStationLoop() {
      toolboxConnectionScope.launch(block = ToolboxLinkHandlerToolboxStationConnectionLoopLaunchStationLoopClosure(this, this@ToolboxLinkHandler))
    }

    override suspend fun beforeConnection() {
      progressHandler.statusReportedByStation.emit(null)
    }

    override suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>) {
      progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Connected)
      logger.info("Requesting link for $link")

      TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.send.hello").use {
        ws.send(ClientToToolboxMessage.ConnectionRequest(link.pluginId, link.environmentId, link.targetIde))
      }

      launch(block = ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionClosure3(ws, this@ToolboxLinkHandler))
      launch(block = ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionClosure4(this@ToolboxLinkHandler, ws))
      launch(block = ToolboxLinkHandlerToolboxStationConnectionLoopHandleConnectionClosure5(this@ToolboxLinkHandler, ws))
    }

    override suspend fun finishConnection() {
      logger.debug { "Finishing the toolbox connection" }
    }

    override suspend fun handleError(t: Throwable) {
      super.handleError(t)

      when (t) {
        is StationUnknownEndpointException -> {
          progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Error(StationFrontendSplitBundle.message("station.progress.unsupported.link.endpoint"), true))
          terminateToolboxConnection()
        }
        //Connection issues: Toolbox was closed
        is ConnectException -> {
          progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Error(StationFrontendSplitBundle.message("station.progress.toolbox.is.not.running"), false))
        }
        else -> progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Connecting)
      }
    }
  }

  internal inner class TbxLinkConnectionLoop : LinkConnectionLoop(userName) {

    override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean): Boolean {
      if (LinkConnectionUtil.isUnableToConnectError(e)) {
        val connectionState = LinkConnectionUtil.getConnectionState()
        val newConnectionState = connectionState
        if (newConnectionState is ConnectionStateKind.Terminated) {
          logger.info("Toolbox Connection Loop. Unable to connect. Connection is already terminated.")
          terminate()
          return false
        }
        else {
          logger.info("Toolbox Connection Loop. Unable to connect. Requesting a new link: ${e.message}")
          requestNewLink()
          return false
        }
      }
      else {
        logger.info("Toolbox Connection Loop. Connection is no longer possible (initial connection: $isInitialConnection). Reason: ${e.message}")
        terminate()
        return false
      }
    }

    private fun requestNewLink() {
      handlerScope.launch(block = ToolboxLinkHandlerTbxLinkConnectionLoopRequestNewLinkClosure(this@ToolboxLinkHandler))
    }

    override fun terminate() {
      progressHandler.closeClient()
    }
  }
}

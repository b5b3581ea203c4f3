/*
 * Runs one link session brokered by Toolbox. Constructing the handler starts three coroutines: a
 * link connection loop that connects using links, a websocket loop to the station service that
 * asks Toolbox for links and relays its problem reports, and progress tracking. The link loop and
 * UI fix actions send requests to the websocket loop through two shared flows, and the websocket
 * loop reports status to progressHandler. Cancelling toolboxConnectionScope stops only the station
 * loop; the link loop and progress tracking keep running in handlerScope.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.diagnostic.telemetry.helpers.useWithoutActiveScope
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
import io.opentelemetry.api.common.AttributeKey
import java.net.ConnectException
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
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
    /**
     * Logs the start and records the Toolbox link-flow init statistic before constructing; the
     * constructor's init block starts all loops, so creating the handler starts the session.
     */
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

  /**
   * Owns the handler's lifetime; its coroutine scope is the parent of both child scopes, and its
   * termination ends the handler span.
   */
  private val handlerLifetime = LifetimeDefinition()
  /**
   * Kept separate from toolboxConnectionScope so terminateToolboxConnection does not stop the link
   * loop or progress tracking launched here.
   */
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

  /**
   * Initialized before the init block runs, because property initializers run in declaration order
   * and init launches this loop.
   */
  internal val linkConnectionLoop: TbxLinkConnectionLoop = TbxLinkConnectionLoop()

  /**
   * Order matters: progressHandler must be assigned before any coroutine or the station loop reads
   * it.
   */
  init {
    TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler: started")
      .startSpan()
      .end()

    // Stays open for the whole handler lifetime, unlike the zero-length "started" marker span
    // above.
    val handlerSpan = TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler")
      .startSpan()
    handlerLifetime.onTermination { handlerSpan.end() }

    ThinClientWelcomeManager.registerRemoteDevSession()
    // Keeps the client from exiting on its own while handlerLifetime is alive.
    ThinClientWelcomeManager.suppressAutomaticClientExit(handlerLifetime, "Toolbox Link is alive for $link")

    progressHandler = ToolboxProgressHandler(handlerLifetime, link)

    // Runs on the IO dispatcher, with the progress handler placed in the coroutine context so the
    // loop's code can reach it.
    handlerScope.launch(ToolboxProgressHandlerElement(progressHandler) + Dispatchers.IO) {
      linkConnectionLoop.runConnectionTrackerLoop(this)
    }

    ToolboxStationConnectionLoop().launchStationLoop()

    handlerScope.launch { progressHandler.trackConnectionProgress() }
  }

  /**
   * Stops only the station reconnect loop; a running link connection and progress tracking are not
   * affected.
   */
  internal fun terminateToolboxConnection() {
    logger.info("Terminating toolbox connection, there will be no reconnect")
    toolboxConnectionScope.cancel()
  }

  internal inner class ToolboxStationConnectionLoop : StationSocketConnectionLoop<ClientToToolboxMessage, ToolboxToClientMessage>("Toolbox Link", ClientRemoteConnectionService) {
    fun launchStationLoop() {
      // Keeps the station connection alive; connectWithRetries never returns normally.
      toolboxConnectionScope.launch { connectWithRetries(serviceClient) }
    }

    /**
     * Clears the last problem reported by Toolbox before each connection attempt, so a stale
     * report is not shown during a reconnect.
     */
    override suspend fun beforeConnection() {
      progressHandler.statusReportedByStation.emit(null)
    }

    /**
     * Sends the initial link request once per websocket connection, then runs receiving, refresh
     * requests and fix requests as concurrent children of this connection scope.
     */
    override suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>) {
      progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Connected)
      logger.info("Requesting link for $link")

      TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.send.hello").use {
        ws.send(ClientToToolboxMessage.ConnectionRequest(link.pluginId, link.environmentId, link.targetIde))
      }

      launch { receiveMessages(ws) }
      launch { requestNewLinks(ws) }
      launch { requestProblemFixes(ws) }
    }

    // Processes the messages Toolbox sends over the websocket until the channel is closed, then closes it.
    private suspend fun receiveMessages(ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>) {
      val spanName = "rdct.station.LinkHandler.ToolboxConnection"
      TelemetryManager.getTracer(STATION_FLOW).spanBuilder("$spanName: started").startSpan().end()
      TelemetryManager.getTracer(STATION_FLOW).spanBuilder(spanName).use { span ->
        ws.incomingMessages.consumeEach { message ->
          when (message) {
            is ToolboxToClientMessage.NewLink -> {
              logger.info("New connection link received: ${message.link}")
              TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.received.new.link").use { span ->
                linkConnectionLoop.newConnection(URI(message.link))
              }
            }
            is ToolboxToClientMessage.ProblemReport -> {
              logger.info(message.toString())
              TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.received.new.problem")
                .setAttribute(AttributeKey.stringKey("problemId"), message.problemId)
                .use { span ->
                  val type = when {
                    // Fatal takes precedence: a report with isFatal and canSolveItself both true
                    // becomes FatalError, not Progress.
                    message.isFatal -> StatusType.FatalError
                    message.canSolveItself -> StatusType.Progress
                    else -> StatusType.Error
                  }
                  // A fix's position in the action list is sent back as its index; clicking the
                  // second action emits (message, 1), and requestProblemFixes forwards
                  // ProblemFixExecute(uid, 1).
                  val actions = message.getActionsWithFallback().mapIndexed { fixIndex, action ->
                    Fix(action.text, action.isRepeatable) {
                      // Launched because the click callback cannot suspend; fixProblemRequest has
                      // no replay, so a click while no connection is collecting is dropped.
                      toolboxConnectionScope.launch { fixProblemRequest.emit(message to fixIndex) }
                    }
                  }
                  progressHandler.statusReportedByStation.emit(
                    StatusFromStation(message.problemDescription, type, message.problemId, actions))
                  // The status is emitted first so the fatal description is shown before the scope
                  // running this coroutine is cancelled.
                  if (message.isFatal) {
                    logger.info("Fatal problem received: $message")
                    terminateToolboxConnection()
                  }
                  else if (message.seamlessReconnectImpossible) {
                    logger.info("Seamless reconnect not possible: $message")
                    // Only the current link connection is dropped; the station connection stays up
                    // to supply a new link.
                    linkConnectionLoop.requestDisconnect(false)
                  }
                }
            }
            is ToolboxToClientMessage.NoProblemReport -> {
              logger.info(message.toString())
              // Clears any problem status shown earlier.
              TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.received.no.problem").use { span ->
                progressHandler.statusReportedByStation.emit(null)
              }
            }
          }
        }
        logger.debug { "Closing the channel $link" }
        // Reached only after the incoming channel has been fully consumed.
        ws.close()
      }
    }

    // Asks Toolbox for a new link on every link refresh request; a request is consumed once it is sent.
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun requestNewLinks(ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>) {
      // With replay = 1, a refresh requested while no websocket was connected is held and sent as
      // soon as the next connection starts collecting.
      linkRefreshRequest.collect {
        logger.info("Requesting a new link for $link")
        ws.send(ClientToToolboxMessage.ConnectionRequest(link.pluginId, link.environmentId, link.targetIde))
        // Clearing the replay cache keeps the next connection from resending a request that has
        // already been handled.
        linkRefreshRequest.resetReplayCache()
      }
    }

    // Forwards every requested problem fix to Toolbox, dropping a pending send when a newer request arrives.
    private suspend fun requestProblemFixes(ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>) {
      // If a new fix request arrives while a send is still suspended, that send is cancelled and
      // only the newest request is sent.
      fixProblemRequest.collectLatest { (problem, fixIndex) ->
        logger.info("Requesting fix execution: ${problem.uid} - ${problem.getActionsWithFallback()[fixIndex]}")
        TelemetryManager.getTracer(STATION_FLOW).spanBuilder("rdct.station.LinkHandler.requested.problem.fix").startSpan()
          .useWithoutActiveScope { span ->
            span.makeCurrent().use {
              ws.send(ClientToToolboxMessage.ProblemFixExecute(problem.uid, fixIndex))
            }
          }
      }
    }

    override suspend fun finishConnection() {
      logger.debug { "Finishing the toolbox connection" }
    }

    /**
     * Base handling runs first; this then maps the error to a status for the UI.
     */
    override suspend fun handleError(t: Throwable) {
      super.handleError(t)

      when (t) {
        is StationUnknownEndpointException -> {
          // An unsupported endpoint cannot succeed on retry, so the station loop is cancelled
          // after reporting it.
          progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Error(StationFrontendSplitBundle.message("station.progress.unsupported.link.endpoint"), true))
          terminateToolboxConnection()
        }
        //Connection issues: Toolbox was closed
        is ConnectException -> {
          // The second argument is false here and true for the unsupported endpoint; no
          // termination follows, so the loop keeps trying.
          progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Error(StationFrontendSplitBundle.message("station.progress.toolbox.is.not.running"), false))
        }
        else -> progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Connecting)
      }
    }
  }

  internal inner class TbxLinkConnectionLoop : LinkConnectionLoop(userName) {

    /**
     * Every branch returns false. They differ only in side effect: an unable-to-connect error asks
     * for a new link unless the connection state is already Terminated, and any other error closes
     * the client.
     */
    override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean): Boolean {
      if (LinkConnectionUtil.isUnableToConnectError(e)) {
        val connectionState = LinkConnectionUtil.getConnectionState()
        if (connectionState is ConnectionStateKind.Terminated) {
          logger.info("Toolbox Connection Loop. Unable to connect. Connection is already terminated.")
          terminate()
          return false
        }
        else {
          logger.info("Toolbox Connection Loop. Unable to connect. Requesting a new link: ${e.message}")
          // The request reaches Toolbox through requestNewLinks on the current or next station
          // connection, and Toolbox's NewLink reply feeds newConnection.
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
      // Launched because this function cannot suspend while emit can.
      handlerScope.launch { linkRefreshRequest.emit(Unit) }
    }

    override fun terminate() {
      // Closes the client through the progress handler.
      progressHandler.closeClient()
    }
  }
}

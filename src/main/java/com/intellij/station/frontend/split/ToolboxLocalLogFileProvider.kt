/*
 * Supplies the Toolbox log file to thin-client log collection, but only while
 * ToolboxConnectionHolder holds a Toolbox link. receiveLogsFilePath asks Toolbox once, through
 * IdeStationServicesClient, for the path of its log file. alternateLogCollectionFlow instead opens
 * a websocket to the log-collection endpoint and sends a single request. It then relays progress
 * messages into a background progress indicator until a success or error message ends the loop.
 * Its Boolean tells the caller whether Toolbox's flow was used; false means the IDE side should
 * collect the logs itself.
 */
package com.intellij.station.frontend.split

import com.intellij.ide.IdeBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo
import com.intellij.station.core.services.IdeStationServicesClient
import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider

import java.nio.file.Path

/**
 * Provides the Toolbox log file for log collection, obtained from Toolbox when a Toolbox connection exists.
 */
internal class ToolboxLocalLogFileProvider : ThinClientLocalLogFileProvider {
  companion object {
    private val logger = logger<ToolboxLocalLogFileProvider>()
  }

  override val logEntryPath: String
    get() = "Toolbox/toolbox.log"

  override suspend fun receiveLogsFilePath(): Path? {
    // The link is only tested for null: without it there is no Toolbox to ask, so no request is
    // made.
    val toolboxLink = service<ToolboxConnectionHolder>().linkHandler ?: return null
    val client = IdeStationServicesClient.getInstance()
    val result = client.request(
      RequestToolboxLogsMetaInfo,
      RequestToolboxLogsMetaInfo.RequestLogs,
    )
    // A response without a path gives null rather than a Path.
    return result.pathToLogFile?.let { Path.of(it) }
  }

  override suspend fun alternateLogCollectionFlow(project: Project): Pair<Boolean, Path?> {
    val toolboxLink = service<ToolboxConnectionHolder>().linkHandler
    // A result of (false, null) means Toolbox did not take over, so the caller keeps its own
    // collection flow.
    if (toolboxLink == null) return Pair(false, null)

    val client = IdeStationServicesClient.getInstance()
    // An endpoint that the connected Toolbox does not know raises StationUnknownEndpointException,
    // which serves as the version check here.
    val recollectLogsWebSocket = try {
      client.websocket(LogCollectionServiceMetaInfo)
    }
    catch (_: StationUnknownEndpointException) {
      // Toolbox is too old and the new channel for log collection is not supported.
      // Let's fall back and orchestrate log collection from IDE side.
      logger.info("Toolbox is too old to collect logs, falling back to older flow")
      return Pair(false, null)
    }
    recollectLogsWebSocket.send(LogCollectionServiceMetaInfo.Request(recollectLogs = false))

    val result = withBackgroundProgress(project, IdeBundle.message("collect.logs.progress.title")) {
      // Only Success and Error leave the loop; Progress messages update the indicator and reading
      // goes on.
      for (m in recollectLogsWebSocket.incomingMessages) {
        if (logger.isTraceEnabled) {
          logger.trace("Log collection message from Toolbox: $m")
        }
        when (m) {
          is LogCollectionServiceMetaInfo.Response.Success -> {
            logger.info("Toolbox log collection finished successfully, path to log file: ${m.pathToLogFile}")
            return@withBackgroundProgress Path.of(m.pathToLogFile)
          }
          is LogCollectionServiceMetaInfo.Response.Error -> {
            logger.info("Toolbox log collection failed with error: ${m.message}")
            Notification("Collect Zipped Logs", IdeBundle.message("collect.local.logs.notification.error"), m.message, NotificationType.ERROR)
              .notify(project)
            return@withBackgroundProgress null
          }
          is LogCollectionServiceMetaInfo.Response.Progress -> {
            reportRawProgress { reporter ->
              reporter.text(m.text)
              // The fraction is read in the 0..1 range, so a value of 0.25 shows a quarter done.
              reporter.fraction(m.value)
            }
          }
          is LogCollectionServiceMetaInfo.Response.IndeterminateProgress -> {
            reportRawProgress { reporter ->
              reporter.text(m.text)
              // A null fraction switches the indicator to indeterminate while the text still
              // updates.
              reporter.fraction(null)
            }
          }
        }
      }
      // If the channel closes before any Success or Error arrives, the path is null and no
      // notification is shown.
      return@withBackgroundProgress null
    }

    // True is returned even with a null path, because Toolbox's flow handled this attempt whether
    // it ended in an error or a closed channel.
    return Pair(true, result)
  }
}

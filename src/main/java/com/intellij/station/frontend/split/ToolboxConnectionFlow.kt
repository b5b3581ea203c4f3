/*
 * Turns a link URL into a Toolbox connection. The host, the first two path segments and the
 * fragment parameter p become a ToolboxLink. A link that fails the scheme check or lacks a
 * required part is logged and reported, and connect returns early. Otherwise a ToolboxLinkHandler
 * is built and handed to the application-wide ToolboxConnectionHolder.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.util.getFragmentParameters
import com.intellij.util.text.nullize
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.link.ConnectionFlowArguments
import com.jetbrains.thinclient.link.LinkConnectionFlow
import com.jetbrains.thinclient.link.LinkConnectionUtil

class ToolboxConnectionFlow(private val args: ConnectionFlowArguments) : LinkConnectionFlow {
  override val name: String = "Toolbox"

  override suspend fun connect() {
    val url = args.url
    
    if (!isToolboxLink(url)) {
      logger.warn("Toolbox connection requested with unsupported link $url")
      LinkConnectionUtil.reportUnexpectedError(PlatformFrontendSplitBundle.message("connection.status.unsupported.scheme"))
      return
    }

    // A path of /env/ide gives [env, ide], so environmentId is env and targetIde is ide.
    val path = StringUtil.split(url.path, "/")
    // An empty host becomes null, so it fails the check below just as a missing one does.
    val pluginId = url.host.nullize()
    
    // either null or not empty
    val environmentId = path.getOrNull(0)
    val targetIde = path.getOrNull(1)
    // The product code is optional: a fragment of p=XY gives XY, and without p it stays null in
    // the link.
    val productCode = getFragmentParameters(url)["p"]
              
    if (pluginId == null || environmentId == null || targetIde == null) {
      logger.warn("Toolbox connection link is invalid $url")
      LinkConnectionUtil.reportUnexpectedError(PlatformFrontendSplitBundle.message("connection.status.unsupported.scheme"))
      return
    }

    // The server service is fetched before the client, and its return value is discarded.
    IdeStationServerService.getInstance()
    val stationServicesClient: StationServicesClient = IdeStationServicesClient.getInstance()
    
    val link = ToolboxLink(pluginId, environmentId, targetIde, productCode)
    
    val linkHandler = ToolboxLinkHandler.create(stationServicesClient, link, args.userName)

    ApplicationManager.getApplication().service<ToolboxConnectionHolder>().setLinkHandler(linkHandler)
  }

  companion object {
    private val logger = Logger.getInstance(ToolboxConnectionFlow::class.java)
  }
}

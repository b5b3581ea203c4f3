// Stand-in for the IDE's Station services: the in-memory station that Toolbox registers on, and the client to it.
package com.intellij.station.core.services

import com.intellij.openapi.components.service
import com.intellij.station.comms.common.api.*
import java.net.ConnectException
import kotlinx.coroutines.channels.Channel

class IdeStationServerService {
  @Volatile
  var toolbox: StationServer? = null

  companion object {
    fun getInstance() = service<IdeStationServerService>()
  }
}

@Suppress("UNCHECKED_CAST")
class IdeStationServicesClient : StationServicesClient {
  private fun toolbox() = IdeStationServerService.getInstance().toolbox ?: throw ConnectException("Toolbox is not running")

  override suspend fun <Out, In> websocket(endpoint: ServiceMetaInfo<Out, In>): TypedWebsocketClient<In, Out> {
    val toToolbox = Channel<Out>(Channel.UNLIMITED)
    val fromToolbox = Channel<In>(Channel.UNLIMITED)
    toolbox().connect(endpoint, toToolbox as Channel<Any?>, fromToolbox as Channel<Any?>)
    return TypedWebsocketClient(fromToolbox, toToolbox)
  }

  override suspend fun <Out, In> request(endpoint: ServiceMetaInfo<Out, In>, request: Out): In =
    toolbox().request(endpoint, request) as In

  companion object {
    fun getInstance() = service<IdeStationServicesClient>()
  }
}

// Stand-in for the Station's API: an in-memory station, where a websocket is a pair of channels to the app that serves it.
package com.intellij.station.comms.common.api

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

interface ServiceMetaInfo<Out, In>

interface StationServicesClient {
  suspend fun <Out, In> websocket(endpoint: ServiceMetaInfo<Out, In>): TypedWebsocketClient<In, Out>
  suspend fun <Out, In> request(endpoint: ServiceMetaInfo<Out, In>, request: Out): In
}

/** An app that serves endpoints on the station. */
interface StationServer {
  fun connect(endpoint: ServiceMetaInfo<*, *>, fromClient: ReceiveChannel<Any?>, toClient: SendChannel<Any?>)
  suspend fun request(endpoint: ServiceMetaInfo<*, *>, request: Any?): Any?
}

class TypedWebsocketClient<In, Out>(val incomingMessages: ReceiveChannel<In>, private val outgoing: SendChannel<Out>) {
  val closed = Job()

  suspend fun send(message: Out) = outgoing.send(message)

  fun close() {
    outgoing.close()
    incomingMessages.cancel()
    closed.complete()
  }
}

// Stand-in for the Station's socket connection loop.
package com.intellij.station.core.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.station.comms.common.api.*
import kotlinx.coroutines.*

abstract class StationSocketConnectionLoop<Out, In>(private val name: String, private val endpoint: ServiceMetaInfo<Out, In>) {
  open suspend fun beforeConnection() {}
  abstract suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<In, Out>)
  open suspend fun finishConnection() {}

  open suspend fun handleError(t: Throwable) {
    Logger.getInstance(javaClass).info("$name: station connection failed: $t")
  }

  suspend fun connectWithRetries(client: StationServicesClient): Nothing {
    while (true) {
      try {
        beforeConnection()
        val ws = client.websocket(endpoint)
        try {
          coroutineScope {
            val connection = launch { handleConnection(ws) }
            ws.closed.join()
            connection.cancel()
          }
        }
        finally {
          ws.close()
        }
        finishConnection()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        handleError(t)
      }
      delay(500)
    }
  }
}

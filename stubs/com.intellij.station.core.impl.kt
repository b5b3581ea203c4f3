// Stand-in for the Station's socket connection loop.
package com.intellij.station.core.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

// Stand-in for JetBrains Client's connection progress, and the context element that hands it to the link connection loop.
package com.jetbrains.thinclient.comms

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow

interface ConnectionProgressWindow {
  val isCancelled: Flow<Boolean>
  fun show()
  fun notifyConnectionEstablished()
  fun close()
}

abstract class ConnectionProgressProvider : AbstractCoroutineContextElement(Key) {
  /** Called on the EDT. */
  abstract fun createProgressWindow(): ConnectionProgressWindow

  companion object Key : CoroutineContext.Key<ConnectionProgressProvider>
}

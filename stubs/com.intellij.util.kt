// Stand-in for IntelliJ Platform's utilities and message bus.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.*

val application: Application get() = ApplicationManager.getApplication()

fun getFragmentParameters(url: URI): Map<String, String> =
  url.fragment.orEmpty().split('&').map { it.split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }

fun CoroutineScope.awaitCancellationAndInvoke(action: suspend () -> Unit) {
  launch(start = CoroutineStart.UNDISPATCHED) {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable) { action() }
    }
  }
}

class Topic<L>(val name: String)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(scope: CoroutineScope) = Connection(scope)

  /**
   * Returns the handlers as a list for the caller to invoke, whereas IntelliJ's syncPublisher
   * returns one proxy that calls every subscriber.
   */
  @Suppress("UNCHECKED_CAST")
  fun <L> syncPublishers(topic: Topic<L>) = subscribers.filter { it.first == topic }.map { it.second as L }

  inner class Connection(private val scope: CoroutineScope) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val subscriber = topic to handler
      subscribers += subscriber
      scope.coroutineContext.job.invokeOnCompletion { subscribers -= subscriber }
    }
  }
}

// Stand-in for JetBrains Client's welcome manager: the client exits once no lifetime suppresses it.
package com.jetbrains.thinclient.welcomeScreen

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

object ThinClientWelcomeManager {
  private val logger = Logger.getInstance(javaClass)
  private val suppressions = AtomicInteger()
  val clientExit = Job()

  fun registerRemoteDevSession() = logger.info("Remote development session registered")

  fun suppressAutomaticClientExit(lifetime: LifetimeDefinition, reason: String) {
    suppressions.incrementAndGet()
    lifetime.onTermination {
      logger.info("No longer suppressing client exit: $reason")
      if (suppressions.decrementAndGet() == 0) clientExit.complete()
    }
  }
}

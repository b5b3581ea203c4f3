// Stand-in for rd's lifetimes, over a coroutine scope.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

class LifetimeDefinition {
  val coroutineScope = CoroutineScope(SupervisorJob())

  fun onTermination(action: () -> Unit) {
    coroutineScope.coroutineContext.job.invokeOnCompletion { action() }
  }

  fun terminate() = coroutineScope.cancel()
}

// Stand-in for IntelliJ Platform's child scopes.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
  val parent = coroutineContext.job
  // A Job in context is overridden here, while IntelliJ Platform's childScope rejects such a
  // context.
  return CoroutineScope(coroutineContext + context + CoroutineName(name) + if (supervisor) SupervisorJob(parent) else Job(parent))
}

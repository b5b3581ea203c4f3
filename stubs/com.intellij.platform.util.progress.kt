// Stand-in for IntelliJ Platform's progress reporting.
package com.intellij.platform.util.progress

import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class RawProgressReporter(private val title: String) : AbstractCoroutineContextElement(Key) {
  private val logger = Logger.getInstance("progress")

  fun text(text: String?) = logger.info("$title: $text")
  fun fraction(fraction: Double?) = logger.info("$title: ${fraction ?: "indeterminate"}")

  companion object Key : CoroutineContext.Key<RawProgressReporter>
}

suspend fun <X> reportRawProgress(action: suspend (RawProgressReporter) -> X): X =
  action(coroutineContext[RawProgressReporter] ?: RawProgressReporter(""))

// Stand-in for IntelliJ Platform's span helpers.
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder

inline fun <T> Span.useWithoutActiveScope(operation: (Span) -> T): T {
  // Unlike IntelliJ Platform, this stub does not record exceptions on the span.
  try {
    return operation(this)
  }
  finally {
    end()
  }
}

inline fun <T> SpanBuilder.use(operation: (Span) -> T): T = startSpan().useWithoutActiveScope(operation)

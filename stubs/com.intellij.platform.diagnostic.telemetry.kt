// Stand-in for IntelliJ Platform's telemetry, over the OpenTelemetry API.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

class Scope(val name: String)

object TelemetryManager {
  fun getTracer(scope: Scope): Tracer = GlobalOpenTelemetry.getTracer(scope.name)
}

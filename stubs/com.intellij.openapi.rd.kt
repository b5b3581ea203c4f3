// Stand-in for IntelliJ Platform's rd bridges.
package com.intellij.openapi.rd

import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun LifetimeDefinition.createNestedDisposable(): Disposable =
  Disposer.newDisposable().also { onTermination { Disposer.dispose(it) } }

// Stand-in for IntelliJ Platform's registry, read from system properties.
package com.intellij.openapi.util.registry

object Registry {
  fun intValue(key: String, defaultValue: Int): Int = Integer.getInteger(key, defaultValue)
}

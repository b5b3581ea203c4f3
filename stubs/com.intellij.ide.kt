// Stand-in for IntelliJ Platform's IDE texts.
package com.intellij.ide

object IdeBundle {
  private val texts = mapOf("collect.logs.progress.title" to "Collecting logs",
                            "collect.local.logs.notification.error" to "Failed to collect logs")

  fun message(key: String) = texts.getValue(key)
}

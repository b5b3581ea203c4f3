// Stand-in for IntelliJ Platform's collection utilities.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}

// Stand-in for IntelliJ Platform's StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  fun split(s: String, separator: String) = s.split(separator).filter { it.isNotEmpty() }
}

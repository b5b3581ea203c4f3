// Stand-in for IntelliJ Platform's text utilities.
package com.intellij.util.text

fun String?.nullize(): String? = if (isNullOrEmpty()) null else this

// Stand-in for IntelliJ Platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  val isDebugEnabled get() = log.isLoggable(Level.FINE)
  val isTraceEnabled get() = log.isLoggable(Level.FINER)

  fun info(message: String) = log.info(message)
  fun warn(message: String) = log.warning(message)
  fun debug(message: String) = log.fine(message)
  fun trace(message: String) = log.finer(message)

  companion object {
    fun getInstance(name: String) = Logger(java.util.logging.Logger.getLogger(name))
    // Unlike IntelliJ Platform, which prefixes the class name with "#", this stub uses the bare
    // class name.
    fun getInstance(aClass: Class<*>) = getInstance(aClass.name)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)

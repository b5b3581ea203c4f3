// Stand-in for JetBrains Client's texts.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  private val texts = mapOf("connection.status.unsupported.scheme" to "The link is not supported",
                            "message.waiting.for.host.unattended" to "Waiting for the remote host…",
                            "jetbrains.client.tm" to "JetBrains Client")

  fun message(key: String) = texts.getValue(key)
}

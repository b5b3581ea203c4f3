// Stand-in for rd's usage collector: it logs the events.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    enum class LinkFlowType { Toolbox }

    fun onLinkFlowInit(type: LinkFlowType) = Logger.getInstance("statistics").info("Link flow started: $type")
  }
}

// Stand-in for IntelliJ Platform's WindowManagerListener.
package com.intellij.openapi.wm.ex

import com.intellij.util.Topic

interface WindowManagerListener {
  fun onFramesChanged() {}

  companion object {
    val TOPIC = Topic<WindowManagerListener>("frames")
  }
}

// Stand-in for IntelliJ Platform's WindowManager: the open project frames.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ex.WindowManagerListener
import com.intellij.util.application
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JFrame

class WindowManager {
  val allProjectFrames = CopyOnWriteArrayList<JFrame>()

  fun addFrame(frame: JFrame) = framesChanged(allProjectFrames.add(frame))

  fun removeFrame(frame: JFrame) = framesChanged(allProjectFrames.remove(frame))

  private fun framesChanged(changed: Boolean) {
    if (changed) application.messageBus.syncPublishers(WindowManagerListener.TOPIC).forEach { it.onFramesChanged() }
  }

  companion object {
    fun getInstance() = service<WindowManager>()
  }
}

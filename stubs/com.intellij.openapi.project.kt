// Stand-in for IntelliJ Platform's projects: a project with its open editors, and the open projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

interface DumbAware

class Project(val name: String) {
  val fileEditors = listOf(FileEditor(VirtualFile("README.md")))
}

class ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()

  companion object {
    fun getInstance() = service<ProjectManager>()
  }
}

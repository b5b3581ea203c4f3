// Stand-in for IntelliJ Platform's background progress: the reporter logs what is reported.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.RawProgressReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  withContext(RawProgressReporter("${project.name}: $title"), action)

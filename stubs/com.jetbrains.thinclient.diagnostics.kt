// Stand-in for JetBrains Client's log collection extension.
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.project.Project
import java.nio.file.Path

interface ThinClientLocalLogFileProvider {
  val logEntryPath: String
  suspend fun receiveLogsFilePath(): Path?
  suspend fun alternateLogCollectionFlow(project: Project): Pair<Boolean, Path?>
}

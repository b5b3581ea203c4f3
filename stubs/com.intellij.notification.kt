// Stand-in for IntelliJ Platform's notifications: a shown notification is logged.
package com.intellij.notification

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    Logger.getInstance(groupId).warn("$type notification in ${project?.name}: $title: $content")
  }
}

// Stand-in for the Station's remote development messages between the client and Toolbox.
package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.ServiceMetaInfo

object ClientRemoteConnectionService : ServiceMetaInfo<ClientToToolboxMessage, ToolboxToClientMessage>

sealed class ClientToToolboxMessage {
  data class ConnectionRequest(val pluginId: String, val environmentId: String, val targetIde: String) : ClientToToolboxMessage()
  data class ProblemFixExecute(val uid: String, val fixIndex: Int) : ClientToToolboxMessage()
}

sealed class ToolboxToClientMessage {
  data class NewLink(val link: String) : ToolboxToClientMessage()

  data class ProblemReport(
    val uid: String,
    val problemId: String,
    val problemDescription: String,
    val actions: List<Action> = emptyList(),
    val isFatal: Boolean = false,
    val canSolveItself: Boolean = false,
    val seamlessReconnectImpossible: Boolean = false,
  ) : ToolboxToClientMessage() {
    data class Action(val text: String, val isRepeatable: Boolean)

    fun getActionsWithFallback() = actions
  }

  data object NoProblemReport : ToolboxToClientMessage()
}

object LogCollectionServiceMetaInfo : ServiceMetaInfo<LogCollectionServiceMetaInfo.Request, LogCollectionServiceMetaInfo.Response> {
  data class Request(val recollectLogs: Boolean)

  sealed class Response {
    data class Success(val pathToLogFile: String) : Response()
    data class Error(val message: String) : Response()
    data class Progress(val text: String, val value: Double) : Response()
    data class IndeterminateProgress(val text: String) : Response()
  }
}

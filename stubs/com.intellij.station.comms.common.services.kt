// Stand-in for the Station's Toolbox log request.
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.ServiceMetaInfo

object RequestToolboxLogsMetaInfo : ServiceMetaInfo<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.Response> {
  data object RequestLogs
  class Response(val pathToLogFile: String?)
}

// Stand-in for the Station's errors.
package com.intellij.station.comms.common

class StationUnknownEndpointException(endpoint: Any) : Exception("Unknown station endpoint: $endpoint")

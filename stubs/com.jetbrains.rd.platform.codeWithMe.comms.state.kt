// Stand-in for rd's connection states.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  data object Connecting : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Terminated : ConnectionStateKind()
}

// Stand-in for the host platform's socket connection state
package com.intellij.util.io.socketConnection

import javax.swing.event.HyperlinkListener

enum class ConnectionStatus(val statusText: String) {
  NOT_CONNECTED("Not connected"), WAITING_FOR_CONNECTION("Waiting for connection"), CONNECTED("Connected"),
  DISCONNECTED("Disconnected"), CONNECTION_FAILED("Connection failed"), DETACHED("Detached")
}

class ConnectionState @JvmOverloads constructor(val status: ConnectionStatus, val message: String = status.statusText, val messageLinkListener: HyperlinkListener? = null)

// Stand-in for the host's client id (the local client only; code runs under the id it is given)
package com.intellij.codeWithMe

class ClientId(val value: String) {
  companion object {
    private val current = ThreadLocal<ClientId?>()

    @JvmStatic val currentOrNull: ClientId? get() = current.get()

    @JvmStatic fun withClientId(clientId: ClientId?, action: () -> Unit) {
      val old = current.get()
      current.set(clientId)
      try { action() } finally { current.set(old) }
    }
  }
}

// Stand-in for the host's kinds of messages shown to the user
package com.intellij.openapi.ui

class MessageType private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val ERROR = MessageType("ERROR")
    @JvmField val WARNING = MessageType("WARNING")
    @JvmField val INFO = MessageType("INFO")
  }
}

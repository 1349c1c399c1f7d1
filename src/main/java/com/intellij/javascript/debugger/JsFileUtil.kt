package com.intellij.javascript.debugger

object JsFileUtil {
  // the IDE's built-in web server listens on 127.0.0.1 / localhost at this port
  private val builtInServerPort = Integer.getInteger("builtin.server.port", 63342)

  /**
   * With the default port, "localhost:63342" matches; another host, or a missing or non-numeric
   * port, doesn't.
   */
  fun isOnBuiltInWebServerByAuthority(authority: String): Boolean {
    val host = authority.substringBeforeLast(':')
    return authority.substringAfterLast(':', "").toIntOrNull() == builtInServerPort && (host == "localhost" || host == "127.0.0.1")
  }
}

package com.intellij.javascript.debugger.console

/** The kind of console entry; [type] is the name the page receives in startMessage. */
enum class MessageType(val type: String) {
  MESSAGE("message"),
  INPUT("input"),
  RESULT("result"),
  /**
   * Used for plain text printed through the console view itself.
   */
  SYSTEM("system"),
}

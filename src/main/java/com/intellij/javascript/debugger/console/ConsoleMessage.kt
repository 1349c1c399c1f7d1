package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType

/**
 * A message of the debuggee's console. [level] is error, warning, info, log or debug; [source] names
 * where it came from (network messages are filtered by it).
 */
abstract class ConsoleMessage(val level: String, val source: String) {
  /**
   * START and START_COLLAPSED open a group named by the message's first token; END closes one.
   */
  enum class Group { START, START_COLLAPSED, END }

  /**
   * Null for ordinary messages, which are the only ones the printer counts as repeats.
   */
  open val group: Group? = null

  /** Message text and values, printed on one line. */
  abstract fun tokens(): List<PrintableEntity>

  /** Stack trace lines, if any. */
  open fun trace(): List<PrintableEntity> = emptyList()

  /** Whether [other] repeats this message, so that it is counted rather than printed. */
  abstract fun isRepeatedBy(other: ConsoleMessage): Boolean

  val contentType: ConsoleViewContentType
    get() = contentType(level)

  companion object {
    // Any level other than error, warning, info and debug, including log, maps to normal output.
    fun contentType(level: String): ConsoleViewContentType = when (level) {
      "error" -> ConsoleViewContentType.LOG_ERROR_OUTPUT
      "warning" -> ConsoleViewContentType.LOG_WARNING_OUTPUT
      "info" -> ConsoleViewContentType.LOG_INFO_OUTPUT
      "debug" -> ConsoleViewContentType.LOG_DEBUG_OUTPUT
      else -> ConsoleViewContentType.NORMAL_OUTPUT
    }
  }
}

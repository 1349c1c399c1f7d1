/*
 * Filters and buffers the debuggee's console messages, then hands them to the subclass's printing
 * hooks. print drops a message when the printer is disabled or the settings reject it. Otherwise,
 * under the queue's lock, it prints the message at once or queues it, and start replays the queue
 * in arrival order. doPrint sends group markers to the group hooks, a repeat of the last printed
 * message to increaseRepeatCount, and anything else to printEntry.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType
import org.jetbrains.debugger.values.Value

/**
 * Prints the debuggee's console messages. Messages that arrive before [start] are kept and printed
 * then; a message that repeats the last printed one only counts it up.
 */
abstract class ConsolePrinter(private val settings: ConsolePrinterSettings) {
  @Volatile
  var isEnabled = true

  private var started = false
  private val queue = mutableListOf<ConsoleMessage>()
  /**
   * Null after a group marker, an input, a result or clear, so the next message after any of these
   * is always printed in full.
   */
  private var last: ConsoleMessage? = null

  fun start() {
    // The flag and the drain share one lock, so a message that print sends meanwhile can't
    // overtake the queued ones.
    synchronized(queue) {
      started = true
      queue.forEach(::doPrint)
      queue.clear()
    }
  }

  fun print(message: ConsoleMessage) {
    if (!isEnabled || !settings.accepts(message)) return
    synchronized(queue) {
      if (started) doPrint(message) else queue.add(message)
    }
  }

  private fun doPrint(message: ConsoleMessage) {
    val group = message.group
    if (group != null) {
      // A group marker ends a run of repeats. A START or START_COLLAPSED name is the first token's
      // text, or empty when there are no tokens.
      last = null
      if (group == ConsoleMessage.Group.END) printGroupEnd()
      else printGroupStart(message.tokens().firstOrNull()?.text ?: "", group == ConsoleMessage.Group.START_COLLAPSED)
    }
    else if (last?.isRepeatedBy(message) == true) {
      increaseRepeatCount()
    }
    else {
      last = message
      printEntry(MessageType.MESSAGE, message.level, message.source, message.tokens(), message.trace())
    }
  }

  /** Prints a typed expression and, later, its value: these break a run of repeated messages. */
  fun printInput(expression: String) = printOutside(MessageType.INPUT, "log", listOf(PrintableEntity("> $expression", ConsoleViewContentType.USER_INPUT)))

  /**
   * When a value is given, the text is wrapped in a ValueEntity, so the printer can turn an object
   * value into an expandable tree.
   */
  fun printResult(text: String, isError: Boolean, value: Value? = null) {
    val level = if (isError) "error" else "log"
    val contentType = ConsoleMessage.contentType(level)
    printOutside(MessageType.RESULT, level, listOf(value?.let { ValueEntity(text, contentType, it) } ?: PrintableEntity(text, contentType)))
  }

  /**
   * Bypasses isEnabled, the settings filter and the queue, so input and results print even before
   * start, always with source "evaluation".
   */
  private fun printOutside(type: MessageType, level: String, tokens: List<PrintableEntity>) = synchronized(queue) {
    last = null
    printEntry(type, level, "evaluation", tokens, emptyList())
  }

  open fun clear() = synchronized(queue) { last = null }

  protected abstract fun printEntry(type: MessageType, level: String, source: String, tokens: List<PrintableEntity>, trace: List<PrintableEntity>)

  protected abstract fun increaseRepeatCount()

  protected abstract fun printGroupStart(name: String, collapsed: Boolean)

  protected abstract fun printGroupEnd()
}

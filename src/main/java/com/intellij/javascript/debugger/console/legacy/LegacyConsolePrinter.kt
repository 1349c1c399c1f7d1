/*
 * Writes console entries as plain text and indents groups by two spaces per level.
 * increaseRepeatCount only counts. The count is printed as its own line when the next entry, group
 * start or group end arrives.
 */
package com.intellij.javascript.debugger.console.legacy

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.ConsolePrinterSettings
import com.intellij.javascript.debugger.console.HyperLink
import com.intellij.javascript.debugger.console.MessageType
import com.intellij.javascript.debugger.console.PrintableEntity
import com.intellij.xdebugger.XDebugProcess

/**
 * Prints into the session's text console. A repeat is counted and reported before the next entry.
 * [lock] serialises printing with the console view and its gutter.
 */
class LegacyConsolePrinter(private val process: XDebugProcess, settings: ConsolePrinterSettings) : ConsolePrinter(settings) {
  val lock = Any()
  /**
   * Starts at 1 for the printed message itself, so three identical messages print once, followed
   * by "(repeated 3 times)".
   */
  private var repeats = 1
  /**
   * Grows by two spaces at each group start and shrinks at each group end; dropLast never takes it
   * below empty.
   */
  private var indent = ""

  override fun printEntry(type: MessageType, level: String, source: String, tokens: List<PrintableEntity>, trace: List<PrintableEntity>) {
    synchronized(lock) {
      flushRepeats()
      // Repeats are flushed before this check, so the count resets even when the session has no
      // console view.
      val console = process.session.consoleView ?: return
      console.print(indent, ConsoleViewContentType.NORMAL_OUTPUT)
      tokens.forEach { if (it is HyperLink) console.printHyperlink(it.text, it.hyperlink) else console.print(it.text, it.contentType) }
      console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
      // Trace lines go four spaces deeper than their entry, one line each.
      trace.forEach { console.print("$indent    ${it.text}\n", it.contentType) }
    }
  }

  override fun increaseRepeatCount() {
    synchronized(lock) { repeats++ }
  }

  private fun flushRepeats() {
    if (repeats > 1) process.session.consoleView?.print("$indent(repeated $repeats times)\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    repeats = 1
  }

  override fun printGroupStart(name: String, collapsed: Boolean) = synchronized(lock) {
    // A group header prints as an ordinary log entry. The indent grows only after it, so the
    // header stays at the outer level.
    printEntry(MessageType.MESSAGE, "log", "console-api", listOf(PrintableEntity(name, ConsoleViewContentType.NORMAL_OUTPUT)), emptyList())
    indent += "  "
  }

  override fun printGroupEnd() = synchronized(lock) {
    flushRepeats()
    indent = indent.dropLast(2)
  }
}

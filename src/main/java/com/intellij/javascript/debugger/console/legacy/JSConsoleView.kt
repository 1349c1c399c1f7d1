/*
 * Text console that tells the gutter which line each print starts on, under the lock it shares
 * with the printer.
 */
package com.intellij.javascript.debugger.console.legacy

import com.intellij.execution.console.LanguageConsoleBuilder
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.xdebugger.XDebugProcess

/** The legacy text console; printing shares [lock] with [LegacyConsolePrinter]. */
class JSConsoleView(
  private val lock: Any,
  helper: LanguageConsoleBuilder.MyHelper,
  private val gutter: EditorConsoleGutterProvider,
  process: XDebugProcess,
) : LanguageConsoleImpl(helper.project, helper.title) {
  override fun print(text: String, contentType: ConsoleViewContentType) = synchronized(lock) {
    gutter.textPrinted(this.text.count { it == '\n' }, contentType)
    super.print(text, contentType)
  }
}

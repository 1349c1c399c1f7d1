package com.intellij.javascript.debugger

import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.openapi.util.Condition
import com.intellij.xdebugger.XDebugProcess

/** Executes the web console's input; after each run the history view sticks to the end again. */
class WebConsoleExecuteAction(
  private val view: WebConsoleView,
  handler: JavaScriptDebuggerConsoleExecuteActionHandler,
  process: XDebugProcess,
  condition: Condition<LanguageConsoleView>,
) : ConsoleExecuteAction(view, handler, condition) {
  override fun execute() {
    super.execute()
    // Set after the run, so the output of the executed input scrolls into view even if the user
    // had scrolled up.
    view.historyView.setStickToEnd(true)
  }
}

/*
 * Assembles the web console and links its parts. Construction points a ConsolePrinterImpl at the
 * history view and ties the view's disposal to this console. Text printed through the console API
 * goes both to the base console and, as a system entry, to the history. Clearing empties the base
 * console, the history and the printer's repeat state, then tells the process asynchronously.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.LanguageConsoleHelper
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The web console: filters on top, the HTML history in the middle, the input editor below. */
class WebConsoleView(
  private val scope: CoroutineScope,
  helper: LanguageConsoleHelper,
  private val process: JavaScriptDebugProcess<*>,
  settings: WebConsoleViewSettings,
  val historyView: WebConsoleHistoryView,
  private val printer: ConsolePrinter,
) : LanguageConsoleImpl(helper.project, helper.title) {
  private val filterForm = WebConsoleFilterForm(settings) { historyView.updateFromFilterSettingsUI(it) }

  override val component: JComponent = JPanel(BorderLayout()).apply {
    add(filterForm.component, BorderLayout.NORTH)
    add(historyView.component, BorderLayout.CENTER)
    add(consoleEditor.component, BorderLayout.SOUTH)
  }

  /**
   * Only a ConsolePrinterImpl can target the HTML view; any other printer is left as it is.
   */
  init {
    (printer as? ConsolePrinterImpl)?.view = historyView
    Disposer.register(this, historyView)
  }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    super.print(text, contentType)
    historyView.runInBatch {
      historyView.startMessage(MessageType.SYSTEM, "log", "other")
      historyView.print(PrintableEntity(text, contentType))
    }
  }

  override fun clear() {
    super.clear()
    historyView.clear()
    printer.clear()
    // consoleCleared runs in the scope after clear returns, so the process learns of the clear
    // only later.
    scope.launch { process.consoleCleared() }
  }
}

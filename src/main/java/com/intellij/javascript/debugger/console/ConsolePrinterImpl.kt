package com.intellij.javascript.debugger.console

import com.intellij.xdebugger.XDebugProcess
import kotlinx.coroutines.CoroutineScope

/** Prints into the web console's history view, once [view] is set by [WebConsoleView]. */
class ConsolePrinterImpl(scope: CoroutineScope, process: XDebugProcess, settings: ConsolePrinterSettings) : ConsolePrinter(settings) {
  @Volatile
  var view: MessagePrinter? = null

  override fun printEntry(type: MessageType, level: String, source: String, tokens: List<PrintableEntity>, trace: List<PrintableEntity>) {
    val view = view ?: return
    view.runInBatch {
      view.startMessage(type, level, source)
      view.print(tokens)
      if (trace.isNotEmpty()) {
        view.startTrace()
        view.print(trace)
        view.endTrace()
      }
    }
  }

  override fun increaseRepeatCount() {
    view?.increaseLastMessageRepeatCount()
  }

  override fun printGroupStart(name: String, collapsed: Boolean) {
    view?.runInBatch { view?.startGroup(name, collapsed) }
  }

  override fun printGroupEnd() {
    view?.runInBatch { view?.endGroup() }
  }
}

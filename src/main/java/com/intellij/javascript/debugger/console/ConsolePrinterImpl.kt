/*
 * Renders console entries into the web history view and turns object values into debugger tree
 * roots that the page can expand. Every output waits for view: until WebConsoleView sets it,
 * entries are dropped, not kept.
 */
package com.intellij.javascript.debugger.console

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.debugger.values.ObjectValue

/** Prints into the web console's history view, once [view] is set by [WebConsoleView]. */
class ConsolePrinterImpl(scope: CoroutineScope, private val process: XDebugProcess, settings: ConsolePrinterSettings) : ConsolePrinter(settings) {
  @Volatile
  var view: MessagePrinter? = null

  override fun printEntry(type: MessageType, level: String, source: String, tokens: List<PrintableEntity>, trace: List<PrintableEntity>) {
    // Read once, so the whole batch uses the same view even if the field changes meanwhile.
    val view = view ?: return
    view.runInBatch {
      view.startMessage(type, level, source)
      view.print(tokens.map(::tree))
      if (trace.isNotEmpty()) {
        view.startTrace()
        view.print(trace)
        view.endTrace()
      }
    }
  }

  private fun tree(token: PrintableEntity): PrintableEntity {
    // Only tokens holding an ObjectValue become trees. Primitives and plain text pass through
    // unchanged.
    val value = (token as? ValueEntity)?.value as? ObjectValue ?: return token
    // The node hangs in a new XDebuggerTree of its own. The as-cast requires the process to be a
    // JavaScriptDebugProcess and throws for any other.
    val root = XValueNodeImpl(XDebuggerTree(), null, "", (process as JavaScriptDebugProcess<*>).debuggerViewSupport.createValue(value))
    return TreeRoot(token.text, token.contentType, root)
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

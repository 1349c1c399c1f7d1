// Stands in for the host's text console: keeps what is printed and echoes it to stdout.
package com.intellij.execution.impl

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.impl.DelegateColorScheme
import javax.swing.JComponent
import javax.swing.JPanel

open class ConsoleViewImpl : ConsoleView {
  private val buffer = StringBuilder()
  val hyperlinks = mutableListOf<Pair<String, HyperlinkInfo?>>()
  val printed = java.util.concurrent.CopyOnWriteArrayList<Pair<String, ConsoleViewContentType>>()
  var processHandler: ProcessHandler? = null
  override val component: JComponent = JPanel()

  override fun print(text: String, contentType: ConsoleViewContentType) {
    synchronized(buffer) { buffer.append(text) }
    printed.add(text to contentType)
    // Also echoes each print, the error types to stderr and the rest to stdout; the host's console
    // does not.
    val out = if (contentType == ConsoleViewContentType.ERROR_OUTPUT || contentType == ConsoleViewContentType.LOG_ERROR_OUTPUT) System.err else System.out
    out.print(text)
    out.flush()
  }

  override fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) {
    hyperlinks.add(hyperlinkText to info)
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT)
  }

  override fun clear() = synchronized(buffer) { buffer.setLength(0); printed.clear() }

  override val text: String
    get() = synchronized(buffer) { buffer.toString() }

  /**
   * Only stores the handler; the host's console also prints the process's output.
   */
  override fun attachToProcess(processHandler: ProcessHandler) {
    this.processHandler = processHandler
  }

  override fun dispose() {}
}

object ConsoleViewUtil {
  @JvmStatic
  fun updateConsoleColorScheme(scheme: EditorColorsScheme): DelegateColorScheme = DelegateColorScheme(scheme)
}

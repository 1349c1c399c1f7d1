// Stands in for the host's console views: what the run and debug tabs show.
package com.intellij.execution.ui

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ExecutionConsole : Disposable {
  val component: JComponent
}

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)
  fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) = print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT)
  fun clear()
  fun scrollToEnd() {}
  fun attachToProcess(processHandler: ProcessHandler) {}
  val text: String
}

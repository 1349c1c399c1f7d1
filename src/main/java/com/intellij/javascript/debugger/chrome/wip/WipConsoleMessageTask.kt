/*
 * Builds a console message from a Console domain message: its text, the request when there is one,
 * and a link to its source line.
 */
package com.intellij.javascript.debugger.chrome.wip

import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.PrintableEntity
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.console.ConsoleMessageValue

/** A Console domain message, with its network request when there is one. */
class WipConsoleMessageTask(private val message: ConsoleMessageValue, vm: WipVm, private val request: Any?)
  : WipConsoleMessage(protocolLevel(message.level()), message.source()) {
  override fun tokens(): List<PrintableEntity> =
    listOf(text(message.text())) + (request?.let { listOf(text("  $it")) } ?: emptyList()) + location(message.url, message.line - 1)

  override fun isRepeatedBy(other: ConsoleMessage): Boolean {
    val m = (other as? WipConsoleMessageTask)?.message ?: return false
    // A repeat needs the same context, line, column, level, URL, text and parameters; the level is
    // compared by identity.
    return m.executionContextId == message.executionContextId && m.line == message.line && m.column == message.column &&
           m.level() === message.level() && m.url == message.url && m.text() == message.text() && m.parameters == message.parameters
  }
}

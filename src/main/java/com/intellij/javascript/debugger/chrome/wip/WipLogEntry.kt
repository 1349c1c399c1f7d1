/*
 * Builds a console message from a Log domain entry, with its source lowercased as the message
 * source, the request when there is one, a link and the entry's stack.
 */
package com.intellij.javascript.debugger.chrome.wip

import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.PrintableEntity
import org.jetbrains.wip.protocol.log.LogEntryValue

/** A Log domain entry (network, violation, intervention…), with its network request when there is one. */
class WipLogEntry(private val entry: LogEntryValue, private val request: Any?)
  : WipConsoleMessage(protocolLevel(entry.level()), entry.source().toString().lowercase()) {
  override fun tokens(): List<PrintableEntity> =
    listOf(text(entry.text())) + (request?.let { listOf(text("  $it")) } ?: emptyList()) + location(entry.url, entry.lineNumber ?: 0)

  override fun trace() = frames(entry.stackTrace?.callFrames())

  override fun isRepeatedBy(other: ConsoleMessage): Boolean {
    val e = (other as? WipLogEntry)?.entry ?: return false
    // The request and the stack are not compared; source and level are compared by identity.
    return e.lineNumber == entry.lineNumber && e.source() === entry.source() && e.level() === entry.level() && e.url == entry.url && e.text() == entry.text()
  }
}

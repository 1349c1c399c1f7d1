/*
 * Builds an error message for an uncaught exception: the exception shown as a value where one
 * exists, a source link, and the protocol stack as trace lines.
 */
package com.intellij.javascript.debugger.chrome.wip

import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.PrintableEntity
import com.jetbrains.debugger.wip.messagesEquals
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData

/** An uncaught exception with its stack. */
class WipExceptionThrown(private val event: ExceptionThrownEventData, private val vm: WipVm) : WipConsoleMessage("error", "javascript") {
  override fun tokens(): List<PrintableEntity> {
    val details = event.exceptionDetails()
    // Prefers the exception object's description, else the details text.
    val text = details.exception()?.description() ?: details.text()
    // With an exception object, the text is shown as an expandable value; otherwise it is shown as
    // plain text.
    return listOf(details.exception()?.let { value(vm, it, text) } ?: text(text)) + location(details.url, details.lineNumber)
  }

  override fun trace() = frames(event.exceptionDetails().stackTrace?.callFrames())

  override fun isRepeatedBy(other: ConsoleMessage) = other is WipExceptionThrown && messagesEquals(event, other.event)
}

package com.intellij.javascript.debugger.chrome.wip

import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.HyperLink
import com.intellij.javascript.debugger.console.PrintableEntity
import org.jetbrains.wip.protocol.runtime.CallFrameValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

/** A console message made from protocol data. */
abstract class WipConsoleMessage(level: String, source: String) : ConsoleMessage(level, source) {
  protected fun text(text: String) = PrintableEntity(text, contentType)

  protected fun location(url: String?, line: Int): List<PrintableEntity> =
    if (url.isNullOrEmpty()) emptyList() else listOf(text("  "), HyperLink("$url:${line + 1}", null))

  protected fun frames(callFrames: List<CallFrameValue>?): List<PrintableEntity> = callFrames.orEmpty().map {
    text("at ${it.functionName().ifEmpty { "(anonymous)" }} (${it.url()}:${it.lineNumber() + 1}:${it.columnNumber() + 1})")
  }
}

internal fun protocolLevel(level: Any): String = when (val name = level.toString().lowercase()) {
  "error", "assert" -> "error"
  "warning", "info", "debug" -> name
  "verbose" -> "debug"
  else -> "log"
}

/** The printed form of a remote value: its primitive value, else its description. */
internal fun RemoteObjectValue.text(): String = value()?.let { if (it is Double && it == Math.floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString() }
                                                ?: description() ?: type()

package com.intellij.javascript.debugger.chrome.wip

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.HyperLink
import com.intellij.javascript.debugger.console.PrintableEntity
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.wip.protocol.runtime.CallFrameValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

/** Opens the file a message's script URL resolves to in the session of the project, at the message's line. */
private class SourceLink(private val url: String, private val line: Int) : HyperlinkInfo {
  override fun navigate(project: Project) {
    val process = XDebuggerManager.getInstance(project).currentSession?.debugProcess as? JavaScriptDebugProcess<*> ?: return
    val file = Urls.parseFromIdea(url)?.let { process.findFile(it) } ?: return
    OpenFileDescriptor(project, file, line, 0).navigate(true)
  }
}

/** A console message made from protocol data. */
abstract class WipConsoleMessage(level: String, source: String) : ConsoleMessage(level, source) {
  protected fun text(text: String) = PrintableEntity(text, contentType)

  protected fun location(url: String?, line: Int): List<PrintableEntity> =
    if (url.isNullOrEmpty()) emptyList() else listOf(text("  "), HyperLink("$url:${line + 1}", SourceLink(url, line)))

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

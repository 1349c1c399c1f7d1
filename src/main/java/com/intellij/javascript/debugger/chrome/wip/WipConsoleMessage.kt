/*
 * Shared building blocks for console messages built from Chrome protocol data: plain text, source
 * links, remote values and stack lines. Remote DOM nodes are fetched with DOM.describeNode and
 * shown as a deferred tree. Hovering an element of that tree highlights the node in the page
 * through the Overlay domain. Protocol levels are folded into the console's own levels.
 */
package com.intellij.javascript.debugger.chrome.wip

import com.google.gson.JsonObject
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.DOMNode
import com.intellij.javascript.debugger.console.DOMNodeHighlighter
import com.intellij.javascript.debugger.console.DeferredEntity
import com.intellij.javascript.debugger.console.HyperLink
import com.intellij.javascript.debugger.console.PrintableEntity
import com.intellij.javascript.debugger.console.ValueEntity
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.createValue
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.jsonParams
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.objects
import org.jetbrains.wip.protocol.str
import org.jetbrains.wip.protocol.runtime.CallFrameValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

/** Opens the file a message's script URL resolves to in the session of the project, at the message's line. */
private class SourceLink(private val url: String, private val line: Int) : HyperlinkInfo {
  override fun navigate(project: Project) {
    // Navigation works only through the current session's JavaScript process; without it, or when
    // the URL doesn't parse or finds no file, nothing happens.
    val process = XDebuggerManager.getInstance(project).currentSession?.debugProcess as? JavaScriptDebugProcess<*> ?: return
    val file = Urls.parseFromIdea(url)?.let { process.findFile(it) } ?: return
    // The line is zero-based and the column is 0.
    OpenFileDescriptor(project, file, line, 0).navigate(true)
  }
}

private class WipDOMNodeHighlighter(private val vm: WipVm) : DOMNodeHighlighter {
  override fun highlight(node: Any) {
    // A fixed light-blue fill at 0.66 opacity.
    val color = mapOf("r" to 111, "g" to 168, "b" to 220, "a" to 0.66)
    vm.send("Overlay.highlightNode", jsonParams("backendNodeId" to node, "highlightConfig" to mapOf("contentColor" to color)))
  }

  override fun hideHighlight(node: Any) {
    vm.send("Overlay.hideHighlight")
  }
}

/** A console message made from protocol data. */
abstract class WipConsoleMessage(level: String, source: String) : ConsoleMessage(level, source) {
  protected fun text(text: String) = PrintableEntity(text, contentType)

  protected fun location(url: String?, line: Int): List<PrintableEntity> =
    if (url.isNullOrEmpty()) emptyList() else listOf(text("  "), HyperLink("$url:${line + 1}", SourceLink(url, line)))

  protected fun value(vm: WipVm, obj: RemoteObjectValue, shown: String = obj.text()): PrintableEntity =
    if (obj.subtype() != "node" || obj.objectId == null) ValueEntity(shown, contentType, createValue(vm, obj.json))
    else DeferredEntity(text(shown), vm.send("DOM.describeNode", jsonParams("objectId" to obj.objectId, "depth" to -1)).then { domNode(vm, it.obj("node")!!) })

  private fun domNode(vm: WipVm, node: JsonObject): DOMNode =
    DOMNode("<${node.str("localName")}>", WipDOMNodeHighlighter(vm), node.int("backendNodeId")!!, node.arr("children")?.objects().orEmpty().mapNotNull {
      if (it.int("nodeType") == 1) domNode(vm, it) else it.str("nodeValue")?.trim()?.ifEmpty { null }?.let(::text)
    })

  protected fun frames(callFrames: List<CallFrameValue>?): List<PrintableEntity> = callFrames.orEmpty().map {
    // Line and column are shown one-based; an empty function name is shown as (anonymous).
    text("at ${it.functionName().ifEmpty { "(anonymous)" }} (${it.url()}:${it.lineNumber() + 1}:${it.columnNumber() + 1})")
  }
}

/**
 * assert maps to error, verbose to debug, and any other unlisted name to log.
 */
internal fun protocolLevel(level: Any): String = when (val name = level.toString().lowercase()) {
  "error", "assert" -> "error"
  "warning", "info", "debug" -> name
  "verbose" -> "debug"
  else -> "log"
}

/** The printed form of a remote value: its primitive value, else its description. */
internal fun RemoteObjectValue.text(): String = value()?.let { if (it is Double && it == Math.floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString() }
                                                ?: description() ?: type()

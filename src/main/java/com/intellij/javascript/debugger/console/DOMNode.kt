package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType

interface DOMNodeHighlighter {
  fun highlight(node: Any)
  fun hideHighlight(node: Any)
}

/** An element of the debugged page; hovering highlights it there. */
class DOMNode(text: String, val provider: DOMNodeHighlighter, val node: Any, val children: List<PrintableEntity>)
  : Node(text, ConsoleViewContentType.NORMAL_OUTPUT) {
  override val kind get() = "dom"
  /**
   * Expandable only with children; an element without them renders as a plain node.
   */
  override val expandable get() = children.isNotEmpty()
}

package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.xdebugger.impl.ui.tree.nodes.MessageTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode

/** A debugger value node; the page expands it through the bridge. */
class Variable(text: String, contentType: ConsoleViewContentType, val variable: XDebuggerTreeNode, val coloredText: Any?)
  : Node(text, contentType, variable.icon) {
  /**
   * Leaf nodes show no expander.
   */
  override val expandable get() = !variable.isLeaf

  override val jsProps
    get() = super.jsProps.also {
      it["hasLink"] = variable.link != null
      // Only message tree nodes can be ellipsis entries; all others send false.
      it["ellipsis"] = (variable as? MessageTreeNode)?.isEllipsis == true
    }
}

/** The root of a value tree printed as one token, e.g. an evaluation result. */
class TreeRoot(text: String, contentType: ConsoleViewContentType, val root: XDebuggerTreeNode) : Node(text, contentType, root.icon) {
  /**
   * Always expandable, even when the root has no children.
   */
  override val expandable get() = true
}

// Stand-in for the host debugger's node of a named value: "name = value" as its text, children from the value
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.ui.SimpleColoredText
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import javax.swing.tree.TreeNode

class XValueNodeImpl(tree: XDebuggerTree, parent: TreeNode?, private val name: String, value: XValue)
  : XValueContainerNode<XValue>(tree, parent, true, value), XValue.XValueNode {
  override var text = SimpleColoredText()
  private var hasChildren = false

  init {
    value.computePresentation(this)
  }

  override fun setPresentation(type: String?, value: String, hasChildren: Boolean) {
    text = SimpleColoredText(if (name.isEmpty()) value else "$name = $value")
    this.hasChildren = hasChildren
  }

  override fun isLeaf() = !hasChildren
}

// Stand-in for the host debugger's tree node: text, an optional link, children
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.ui.SimpleColoredText
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import java.util.Collections
import java.util.Enumeration
import javax.swing.tree.TreeNode

abstract class XDebuggerTreeNode(val tree: XDebuggerTree, private val parentNode: TreeNode?, private val leaf: Boolean) : TreeNode {
  open val text = SimpleColoredText()
  open val link: XDebuggerTreeNodeHyperlink? = null
  open val icon: javax.swing.Icon? = null
  abstract val children: List<TreeNode>

  override fun getChildAt(childIndex: Int) = children[childIndex]
  override fun getChildCount() = children.size
  override fun getParent() = parentNode
  override fun getIndex(node: TreeNode) = children.indexOf(node)
  override fun getAllowsChildren() = !leaf
  override fun isLeaf() = leaf
  override fun children(): Enumeration<out TreeNode> = Collections.enumeration(children)
}

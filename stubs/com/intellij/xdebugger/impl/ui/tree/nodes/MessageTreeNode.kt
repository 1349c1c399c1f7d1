// Stand-in for the host debugger's message node ("..." for more children, or a note)
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.ui.SimpleColoredText
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import javax.swing.tree.TreeNode

class MessageTreeNode(tree: XDebuggerTree, parent: TreeNode?, override val text: SimpleColoredText, override val link: XDebuggerTreeNodeHyperlink?, val isEllipsis: Boolean) :
  XDebuggerTreeNode(tree, parent, true) {
  override val children: List<TreeNode> = emptyList()
}

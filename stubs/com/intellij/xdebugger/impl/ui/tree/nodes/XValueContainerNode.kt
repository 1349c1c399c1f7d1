// Stand-in for the host debugger's node of a value container; its children come in batches
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.tree.TreeNode

abstract class XValueContainerNode<V>(tree: XDebuggerTree, parent: TreeNode?, leaf: Boolean, val valueContainer: V) : XDebuggerTreeNode(tree, parent, leaf) {
  override val children: MutableList<TreeNode> = CopyOnWriteArrayList()

  open fun startComputingChildren() {}
}

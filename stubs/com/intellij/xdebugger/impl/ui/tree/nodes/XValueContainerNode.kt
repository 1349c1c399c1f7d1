// Stand-in for the host debugger's node of a value container; its children come in batches
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.ui.SimpleColoredText
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.tree.TreeNode

abstract class XValueContainerNode<V : XValue>(tree: XDebuggerTree, parent: TreeNode?, leaf: Boolean, val valueContainer: V)
  : XDebuggerTreeNode(tree, parent, leaf), XCompositeNode {
  private val loaded: MutableList<TreeNode> = CopyOnWriteArrayList()
  @Volatile private var computing = false
  override val children: List<TreeNode> get() = loaded.also { if (!computing) startComputingChildren() }

  open fun startComputingChildren() {
    computing = true
    (loaded.lastOrNull() as? MessageTreeNode)?.let {
      loaded.remove(it)
      tree.treeModel.nodesWereRemoved(this, intArrayOf(loaded.size), arrayOf(it))
    }
    valueContainer.computeChildren(this)
  }

  override fun addChildren(children: XValueChildrenList, last: Boolean) =
    insert(children.children.map { (name, value) -> XValueNodeImpl(tree, this, name, value) })

  /**
   * Adds a plain "…" node with no link and ignores remaining; the host's ellipsis node can be
   * clicked to load the next batch of children.
   */
  override fun tooManyChildren(remaining: Int) = insert(listOf(MessageTreeNode(tree, this, SimpleColoredText("…"), null, true)))

  private fun insert(nodes: List<TreeNode>) {
    loaded.addAll(nodes)
    tree.treeModel.nodesWereInserted(this, IntArray(nodes.size) { loaded.size - nodes.size + it })
  }
}

package com.intellij.javascript.debugger.console

import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** The page's answer to findText; the page calls it once. */
class FindTextCallback(private val cont: Continuation<Boolean>) : (Boolean) -> Unit {
  /**
   * A continuation may be resumed only once, so the page must answer exactly once.
   */
  override fun invoke(found: Boolean) = cont.resume(found)
}

/** Streams children added to or removed from an expanded value to the page callback. */
class ExpandedVariableListener(
  private val variableNode: XDebuggerTreeNode,
  private val bridge: WebConsoleHistoryView.JSBridgeImpl,
  private val callbackId: Int,
) : TreeModelListener {
  /**
   * Identity check: events for other nodes of the same tree are ignored.
   */
  private fun isOurs(e: TreeModelEvent) = e.treePath?.lastPathComponent === variableNode

  override fun treeNodesInserted(e: TreeModelEvent) {
    if (isOurs(e)) bridge.addChildren(callbackId, e.children, e.childIndices)
  }

  override fun treeNodesRemoved(e: TreeModelEvent) {
    // Indices come before callbackId here, the reverse of addChildren.
    if (isOurs(e)) bridge.removeChildren(e.childIndices, callbackId)
  }

  /**
   * Changes and structure rebuilds are not forwarded to the page.
   */
  override fun treeNodesChanged(e: TreeModelEvent) {}

  override fun treeStructureChanged(e: TreeModelEvent) {}
}

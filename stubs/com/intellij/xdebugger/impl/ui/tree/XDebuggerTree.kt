// Stand-in for the host debugger's tree of frames, variables and values
package com.intellij.xdebugger.impl.ui.tree

import javax.swing.tree.DefaultTreeModel

class XDebuggerTree(val treeModel: DefaultTreeModel = DefaultTreeModel(null))

// Stand-in for the host debugger's link shown in a tree node
package com.intellij.xdebugger.frame

import java.awt.event.MouseEvent

abstract class XDebuggerTreeNodeHyperlink(val linkText: String) {
  abstract fun onClick(event: MouseEvent?)
}

// Stand-in for the host debugger's node that a value fills with its named children
package com.intellij.xdebugger.frame

interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)
  fun tooManyChildren(remaining: Int)

  companion object {
    const val MAX_CHILDREN_TO_SHOW = 100
  }
}

class XValueChildrenList {
  val children = mutableListOf<Pair<String, XValue>>()
  fun add(name: String, value: XValue) = children.add(name to value)
}

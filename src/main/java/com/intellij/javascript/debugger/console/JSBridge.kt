package com.intellij.javascript.debugger.console

/** Calls from the web console page back into the IDE. Ids are [PrintableEntityCache] ids. */
interface JSBridge {
  fun navigate(id: Int)
  /**
   * callbackId names the page callback that receives the children as they are added or removed.
   */
  fun expand(id: Int, callbackId: Int)
  fun collapse(id: Int)
  fun highlight(id: Int)
  fun hideHighlight(id: Int)
  fun messageNodeCallback(id: Int)
  fun updateStickToEnd(stickToEnd: Boolean)
  fun nodeLinkClick(id: Int)
  fun log(text: String?)
}

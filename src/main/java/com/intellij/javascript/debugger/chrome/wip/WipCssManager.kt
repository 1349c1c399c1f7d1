package com.intellij.javascript.debugger.chrome.wip

import com.jetbrains.debugger.wip.ChromeDebugProcess
import java.util.concurrent.ConcurrentHashMap

/** The style sheets of the debugged page, by id; dropped when the page navigates. */
class WipCssManager(private val process: ChromeDebugProcess) {
  /**
   * A concurrent map, so entries can be added and cleared without outside locking.
   */
  val styleSheets = ConcurrentHashMap<String, String>()

  fun clear() = styleSheets.clear()
}

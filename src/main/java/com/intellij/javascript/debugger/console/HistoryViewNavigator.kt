/*
 * Scrolling, stick-to-end and text search over the console history. findText suspends for its
 * result.
 */
package com.intellij.javascript.debugger.console

interface HistoryViewNavigator {
  fun isStickToEnd(): Boolean
  fun setStickToEnd(state: Boolean)
  fun scrollToEnd()
  suspend fun findText(text: String, caseSensitive: Boolean): Boolean
  fun selectNextFindItem()
  fun selectPrevFindItem()
}

/*
 * Keeps the JavaScript debugger's options in one shared instance. The stepping filters sit in a
 * copy-on-write list, so iteration sees a snapshot while the list is edited, and both derived
 * views recompute the enabled filters on every read.
 */
package com.intellij.javascript.debugger.settings

import com.intellij.util.PatternUtil
import java.util.concurrent.CopyOnWriteArrayList

// Application-wide settings of the JavaScript debugger.
class JavaScriptDebuggerSettings {
  var isAlwaysDoSmartStepInto = false
  var isDoNotStepIntoLibraryCode = true
  var showGetterAndSetterFunctions = false
  var isWatchReturnValues = false

  // custom stepping filters: wildcard URL patterns, each enabled or not
  val steppingFilters: MutableList<SteppingFilter> = CopyOnWriteArrayList()

  val enabledSteppingFilters: List<String>
    get() = steppingFilters.filter { it.isEnabled }.map { it.pattern }

  val computedSteppingFilters: List<SteppingFilter>
    get() = steppingFilters.filter { it.isEnabled }

  class SteppingFilter(val pattern: String, val isEnabled: Boolean = true) {
    private val regex = Regex(PatternUtil.convertToRegex(pattern))

    /**
     * The whole sequence must match the converted wildcard pattern, not just a part of it.
     */
    fun acceptsCharSequence(s: CharSequence): Boolean = regex.matches(s)
  }

  companion object {
    private val instance = JavaScriptDebuggerSettings()

    @JvmStatic
    fun getInstance(): JavaScriptDebuggerSettings = instance
  }
}

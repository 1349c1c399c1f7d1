package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.values.Value

/** Keeps the value the function stepped out of returned, while "watch method return values" is on. */
class JSReturnValueManager {
  /**
   * Starts from the "watch return values" setting.
   */
  @Volatile var enabled: Boolean = JavaScriptDebuggerSettings.getInstance().isWatchReturnValues
    private set
  @Volatile var returnValue: Value? = null
    private set

  fun enable(state: Boolean) {
    enabled = state
    // Turning it off drops the kept value at once.
    if (!state) returnValue = null
  }

  @Volatile private var atReturnPoint = false

  // The value seen at a function's return point stays for the next stop, in the caller it returned to.
  fun updateReturnValue(context: SuspendContext<*>) {
    // A stop at a return point with value 5 sets 5. The next stop, in the caller, has no value and
    // keeps 5. The stop after that clears it.
    val value = if (enabled) context.topFrame?.returnValue else null
    returnValue = value ?: returnValue.takeIf { atReturnPoint && enabled }
    atReturnPoint = value != null
  }
}

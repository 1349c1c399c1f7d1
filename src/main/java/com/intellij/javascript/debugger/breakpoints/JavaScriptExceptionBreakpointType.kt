/*
 * Defines the exception breakpoint type and its properties, which choose whether caught
 * exceptions, uncaught exceptions or both pause execution.
 */
package com.intellij.javascript.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType

/** Pause on thrown exceptions: on caught ones, uncaught ones or both. */
class JavaScriptExceptionBreakpointProperties(var caught: Boolean = true, var uncaught: Boolean = true) :
  XBreakpointProperties<JavaScriptExceptionBreakpointProperties>()

class JavaScriptExceptionBreakpointType :
  XBreakpointType<XBreakpoint<JavaScriptExceptionBreakpointProperties>, JavaScriptExceptionBreakpointProperties>("javascript-exception", "JavaScript Exception Breakpoints") {
  /**
   * New exception breakpoints pause on both caught and uncaught exceptions.
   */
  override fun createProperties() = JavaScriptExceptionBreakpointProperties()
}

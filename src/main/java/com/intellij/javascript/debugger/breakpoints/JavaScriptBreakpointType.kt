/*
 * Declares the JavaScript line breakpoint type, with id "javascript".
 */
package com.intellij.javascript.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class JavaScriptBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>("javascript", "JavaScript Line Breakpoints")

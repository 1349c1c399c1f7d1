package com.intellij.javascript.debugger.breakpoints

import com.intellij.javascript.debugger.JavaScriptLineBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/** Sets IDE line breakpoints of one type in every VM of the process, through the line-breakpoint manager. */
open class JSLineBreakpointHandler(breakpointTypeClass: Class<out XLineBreakpointType<*>>, val manager: JavaScriptLineBreakpointManager) :
  XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    // Set in every VM attached now, workers included, so one breakpoint may resolve in several
    // VMs.
    for (vm in manager.debugProcess.collectVMs) {
      manager.setBreakpoint(vm, breakpoint)
    }
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    // The temporary flag is ignored; removal is the same either way.
    manager.removeBreakpoint(breakpoint)
  }
}

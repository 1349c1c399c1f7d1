/*
 * Sets a breakpoint in a VM only where a source map resolves its location, and removes it through
 * the manager. Each registration asks the manager for the breakpoint's actual locations in every
 * VM.
 */
package com.intellij.javascript.debugger.breakpoints

import com.intellij.javascript.debugger.JavaScriptLineBreakpointManager
import com.intellij.openapi.util.Ref
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/** Line breakpoints of a type no JavaScriptDebugAware declares: set only where a source map maps them. */
class JSSourceMapOnlyBreakpointHandler(breakpointTypeClass: Class<out XLineBreakpointType<*>>, val manager: JavaScriptLineBreakpointManager) :
  XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    for (vm in manager.debugProcess.collectVMs) {
      // getActualLocations sets this flag; its locations are used only when the flag is set, so a
      // breakpoint with no source-mapped location is set in no VM.
      val sourceMapped = Ref(false)
      val locations = manager.getActualLocations(breakpoint, vm, null, null, null, sourceMapped)
      if (sourceMapped.get()) {
        manager.setBreakpoint(vm, breakpoint, locations)
      }
    }
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    // Removal is not done per VM; the manager removes the breakpoint in one call.
    manager.removeBreakpoint(breakpoint)
  }
}

/*
 * Each register or unregister recomputes a single pause-on-exceptions state from the whole
 * breakpoint list and sends it to the process's VMs. findBreakpoint checks the same list, choosing
 * by whether the exception was caught.
 */
package com.intellij.javascript.debugger

import com.google.gson.JsonObject
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.wip.WipVm
import java.util.concurrent.CopyOnWriteArrayList

/** JS exception breakpoints of a process: tells its VMs which exceptions to pause on, and which breakpoint a pause belongs to. */
class ChromeExceptionBreakpointHandler(private val process: JavaScriptDebugProcess<*>) :
  XBreakpointHandler<XBreakpoint<JavaScriptExceptionBreakpointProperties>>(JavaScriptExceptionBreakpointType::class.java) {
  /**
   * A copy-on-write list, so iterating it while breakpoints register concurrently is allowed, and
   * addIfAbsent keeps the same breakpoint from being listed twice.
   */
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<JavaScriptExceptionBreakpointProperties>>()

  override fun registerBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>) {
    breakpoints.addIfAbsent(breakpoint)
    updatePauseOnExceptions()
  }

  override fun unregisterBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>, temporary: Boolean) {
    breakpoints.remove(breakpoint)
    updatePauseOnExceptions()
  }

  private fun updatePauseOnExceptions() {
    // One state covers all breakpoints: any breakpoint asking for caught exceptions gives "all",
    // which also covers uncaught ones, any other non-empty list gives "uncaught", and an empty
    // list gives "none".
    val state = when {
      breakpoints.any { it.properties.caught } -> "all"
      breakpoints.isNotEmpty() -> "uncaught"
      else -> "none"
    }
    // VMs that are not WipVm instances receive nothing.
    for (vm in process.collectVMs) {
      (vm as? WipVm)?.send("Debugger.setPauseOnExceptions", JsonObject().apply { addProperty("state", state) })
    }
  }

  /** The enabled exception breakpoint that asks for a pause on this exception, or null. */
  fun findBreakpoint(exceptionData: ExceptionData): Promise<XBreakpoint<*>?> =
    resolvedPromise(breakpoints.firstOrNull { if (exceptionData.isUncaught) it.properties.uncaught else it.properties.caught })
}

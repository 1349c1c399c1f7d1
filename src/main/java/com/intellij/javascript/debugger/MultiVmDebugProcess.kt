package com.intellij.javascript.debugger

import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Vm

/** A debug process that drives several VMs: the main one, child processes and workers. */
interface MultiVmDebugProcess {
  val mainVm: Vm?
  /** The VM of the selected stack, else the main VM. */
  val activeOrMainVm: Vm?
  /** Every attached VM, workers included. */
  val collectVMs: List<Vm>

  /**
   * Script locations the breakpoint resolves to, which may be several or none.
   */
  fun getLocationsForBreakpoint(breakpoint: XLineBreakpoint<*>): List<Location>
}

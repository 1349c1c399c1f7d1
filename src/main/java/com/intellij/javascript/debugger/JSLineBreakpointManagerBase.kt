/*
 * Two maps are kept in step: each VM breakpoint lists the IDE breakpoints using it, and each IDE
 * breakpoint lists its (VM, VM breakpoint) pairs. registeredBreakpoints remembers the IDE
 * breakpoints so that updateAllBreakpoints can apply them again to a VM. runToLocationBreakpoints
 * tracks temporary ones per VM. Setting goes through createTarget, checkDuplicates and then the
 * VM's setBreakpoint. Every removal ends in release, which deletes a VM breakpoint only when
 * neither an IDE breakpoint nor a run-to-location use is left. Subclasses supply targets,
 * run-to-location breakpoints and first-line breakpoint handling.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointManager
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.Vm
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// IDE line breakpoints <-> VM breakpoints of one debug process. One VM breakpoint may serve several IDE breakpoints
// (duplicates are reused); it is removed from the VM when the last of them goes.
abstract class JSLineBreakpointManagerBase(val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Lists the IDE breakpoints that share each VM breakpoint; the breakpoint is deleted from the VM
   * when this list empties in release.
   */
  protected val vmToIdeBreakpoints = ConcurrentHashMap<Breakpoint, CopyOnWriteArrayList<XLineBreakpoint<*>>>()
  /**
   * A breakpoint can be set in several VMs and at several locations, so each IDE breakpoint keeps
   * its VM together with every VM breakpoint.
   */
  private val ideToVmBreakpoints = ConcurrentHashMap<XLineBreakpoint<*>, CopyOnWriteArrayList<Pair<Vm, Breakpoint>>>()
  /**
   * Breakpoints stay registered until removeBreakpoint, even while they have no VM breakpoint, so
   * they can be set again later.
   */
  private val registeredBreakpoints = ConcurrentHashMap.newKeySet<XLineBreakpoint<*>>()
  /**
   * Maps each temporary run-to-location breakpoint to its VM, so it is cleared only in that VM.
   */
  private val runToLocationBreakpoints = ConcurrentHashMap<Breakpoint, Vm>()

  /**
   * By default there are no first-line breakpoints; subclasses that create them override both
   * hooks.
   */
  open fun isAnyFirstLineBreakpoint(breakpoint: Breakpoint): Boolean = false

  open fun unregisterAnyFirstLineBreakpoint(breakpoint: Breakpoint) {
  }

  abstract fun createTarget(breakpoint: XLineBreakpoint<*>?, breakpointManager: BreakpointManager, location: Location, isTemporary: Boolean): BreakpointTarget

  protected abstract fun doRunToLocation(position: XSourcePosition, vm: Vm): List<Breakpoint?>

  /**
   * A VM breakpoint with the same target, line and column is reused, but a first-line breakpoint
   * is never reused.
   */
  open fun checkDuplicates(newTarget: BreakpointTarget, location: Location, breakpointManager: BreakpointManager): Breakpoint? =
    breakpointManager.breakpoints.firstOrNull {
      it.target == newTarget && it.line == location.line && it.column == location.column && !isAnyFirstLineBreakpoint(it)
    }

  /**
   * A null IDE breakpoint sets the VM breakpoint without recording it in either map; its
   * condition, if any, comes from the IDE breakpoint.
   */
  fun doSetBreakpoint(vm: Vm, breakpoint: XLineBreakpoint<*>?, location: Location, isTemporary: Boolean): BreakpointManager.SetBreakpointResult {
    val breakpointManager = vm.breakpointManager
    val target = createTarget(breakpoint, breakpointManager, location, isTemporary)
    val existing = checkDuplicates(target, location, breakpointManager)
    val result = if (existing != null) BreakpointManager.BreakpointExist(existing)
    else breakpointManager.setBreakpoint(target, location.line, location.column, url = location.url,
                                         condition = breakpoint?.conditionExpression?.expression)
    // Any result other than created or existing records nothing, but it is still returned to the
    // caller.
    val vmBreakpoint = when (result) {
      is BreakpointManager.BreakpointCreated -> result.breakpoint
      is BreakpointManager.BreakpointExist -> result.existingBreakpoint
      else -> null
    }
    if (vmBreakpoint != null && breakpoint != null) {
      // addIfAbsent on both sides keeps a repeated set of the same location from adding duplicate
      // entries.
      vmToIdeBreakpoints.computeIfAbsent(vmBreakpoint) { CopyOnWriteArrayList() }.addIfAbsent(breakpoint)
      ideToVmBreakpoints.computeIfAbsent(breakpoint) { CopyOnWriteArrayList() }.addIfAbsent(vm to vmBreakpoint)
    }
    return result
  }

  /**
   * The breakpoint is registered before its locations are computed, so it counts as registered
   * even when no location is found.
   */
  fun setBreakpoint(vm: Vm, breakpoint: XLineBreakpoint<*>) {
    registeredBreakpoints.add(breakpoint)
    setBreakpoint(vm, breakpoint, debugProcess.getLocationsForBreakpoint(vm, breakpoint))
  }

  /**
   * One VM breakpoint is set per location; an empty list sets nothing.
   */
  fun setBreakpoint(vm: Vm, breakpoint: XLineBreakpoint<*>, locations: List<Location>) {
    for (location in locations) {
      doSetBreakpoint(vm, breakpoint, location, false)
    }
  }

  /**
   * Removes the breakpoint's VM breakpoints in every VM; the promise completes when all releases
   * have.
   */
  fun removeBreakpoint(breakpoint: XLineBreakpoint<*>): Promise<*> {
    registeredBreakpoints.remove(breakpoint)
    return Promises.all(ideToVmBreakpoints.remove(breakpoint).orEmpty().map { (vm, vmBreakpoint) -> release(vm, vmBreakpoint, breakpoint) }, null)
  }

  /**
   * With hardReset, this VM's old breakpoints are released first; otherwise the new locations are
   * added alongside them. The returned promise covers only that removal.
   */
  fun updateBreakpointLocations(vm: Vm, breakpoint: XLineBreakpoint<*>, locations: List<Location>, hardReset: Boolean): Promise<*> {
    val removed = if (hardReset) removeVmBreakpoints(vm, breakpoint) else resolvedPromise<Any?>()
    setBreakpoint(vm, breakpoint, locations)
    return removed
  }

  /**
   * Each registered breakpoint is removed from this VM and set again at locations freshly computed
   * by the process.
   */
  fun updateAllBreakpoints(vm: Vm) {
    for (breakpoint in registeredBreakpoints) {
      removeVmBreakpoints(vm, breakpoint)
      setBreakpoint(vm, breakpoint)
    }
  }

  /**
   * Run-to-location entries are cleared first, so release no longer finds a run-to-location use
   * and can delete a VM breakpoint that both kinds shared.
   */
  fun removeAllBreakpoints(vm: Vm): Promise<*> {
    clearRunToLocationBreakpoints(vm)
    return Promises.all(ideToVmBreakpoints.keys.map { removeVmBreakpoints(vm, it) }, null)
  }

  /**
   * VMs are compared by identity, so only pairs from this exact VM instance are returned.
   */
  fun getVmBreakpoints(vm: Vm, breakpoint: XLineBreakpoint<*>): Collection<Breakpoint> =
    ideToVmBreakpoints[breakpoint].orEmpty().filter { it.first === vm }.map { it.second }

  fun getIdeBreakpoints(breakpoint: Breakpoint): List<XLineBreakpoint<*>> = vmToIdeBreakpoints[breakpoint].orEmpty()

  fun isRunToCursorBreakpoint(breakpoint: Breakpoint): Boolean = runToLocationBreakpoints.containsKey(breakpoint)

  /**
   * Earlier run-to-location breakpoints in this VM are cleared first; if no breakpoint could be
   * set, the VM is not resumed and stays paused.
   */
  fun runToLocation(position: XSourcePosition, vm: Vm) {
    clearRunToLocationBreakpoints(vm)
    val breakpoints = doRunToLocation(position, vm).filterNotNull()
    if (breakpoints.isNotEmpty()) {
      breakpoints.forEach { runToLocationBreakpoints[it] = vm }
      debugProcess.resume(vm)
    }
  }

  fun clearRunToLocationBreakpoints(vm: Vm) {
    for ((breakpoint, breakpointVm) in runToLocationBreakpoints) {
      // a run-to-location breakpoint that also serves an IDE breakpoint stays in the VM
      if (breakpointVm === vm && runToLocationBreakpoints.remove(breakpoint) != null && getIdeBreakpoints(breakpoint).isEmpty()) {
        vm.breakpointManager.remove(breakpoint)
      }
    }
  }

  /**
   * Returns one position per breakpoint, at column -1, or an empty list when the breakpoint has no
   * source position.
   */
  protected fun getPositionsInLine(breakpoint: XLineBreakpoint<*>, project: Project): List<SourceInfo> {
    val position = breakpoint.sourcePosition ?: return emptyList()
    return listOf(SourceInfo(position.file, position.line, -1, position.offset))
  }

  private fun removeVmBreakpoints(vm: Vm, breakpoint: XLineBreakpoint<*>): Promise<*> {
    // Only this VM's pairs are taken out of the list; pairs from other VMs stay, and the list
    // itself stays even when empty.
    val list = ideToVmBreakpoints[breakpoint] ?: return resolvedPromise<Any?>()
    val ofVm = list.filter { it.first === vm }
    list.removeAll(ofVm)
    return Promises.all(ofVm.map { release(vm, it.second, breakpoint) }, null)
  }

  /**
   * The IDE breakpoint is detached from the VM breakpoint first; the VM breakpoint is deleted only
   * if that leaves it unused.
   */
  private fun release(vm: Vm, vmBreakpoint: Breakpoint, breakpoint: XLineBreakpoint<*>): Promise<*> {
    val ideBreakpoints = vmToIdeBreakpoints[vmBreakpoint] ?: return resolvedPromise<Any?>()
    ideBreakpoints.remove(breakpoint)
    // If IDE breakpoints A and B share VM breakpoint V, removing A leaves [B] and V stays;
    // removing B afterwards deletes V.
    if (ideBreakpoints.isNotEmpty() || runToLocationBreakpoints.containsKey(vmBreakpoint)) {
      return resolvedPromise<Any?>()
    }
    vmToIdeBreakpoints.remove(vmBreakpoint)
    // First-line breakpoints are unregistered with the subclass before they are removed from the
    // VM.
    if (isAnyFirstLineBreakpoint(vmBreakpoint)) {
      unregisterAnyFirstLineBreakpoint(vmBreakpoint)
    }
    return vm.breakpointManager.remove(vmBreakpoint)
  }
}

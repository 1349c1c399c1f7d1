package com.intellij.javascript.debugger

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Vm
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Null for suspend contexts that aren't a SuspendContextView.
 */
val XSuspendContext.vm: Vm?
  get() = (this as? SuspendContextView)?.activeVm

/** One stack per paused VM ("thread"); the active one is shown and receives the stepping commands. */
class JavaScriptSuspendContext(process: JavaScriptDebugProcess<*>, activeStack: ExecutionStackView, activeVm: Vm) : XSuspendContext(), SuspendContextView {
  /**
   * Copy-on-write, so the array from getExecutionStacks stays valid while stacks are added and
   * removed.
   */
  private val stacks = CopyOnWriteArrayList(listOf(activeStack))
  @Volatile private var active = activeStack

  override fun getActiveVm(): Vm = active.suspendContext.vm

  override fun getActiveExecutionStack(): XExecutionStack = active

  override fun getExecutionStacks(): Array<XExecutionStack> = stacks.toTypedArray()

  fun pauseInactiveThread(stack: ExecutionStackView) {
    val vm = stack.suspendContext.vm
    // At most one stack per VM: a new pause of a VM replaces its old stack, and the active stack
    // follows it.
    stacks.removeIf { it.suspendContext.vm == vm }
    stacks.add(stack)
    if (active.suspendContext.vm == vm) active = stack
  }

  /** Makes the stack of [frame] active; true if the active thread changed. */
  fun setActiveThread(frame: XStackFrame?): Boolean {
    val stack = (frame as? ExecutionStackView.FrameView)?.stack
    // Only a frame of a stack still held here can switch threads.
    if (stack == null || stack === active || stack !in stacks) return false
    active = stack
    return true
  }

  fun resumeCurrentThread() = resume(activeVm)

  fun resume(vm: Vm) {
    stacks.removeIf { it.suspendContext.vm == vm }
    // Another paused stack becomes active; with none left, active keeps the resumed stack, so
    // check hasPausedThreads.
    if (active.suspendContext.vm == vm) stacks.firstOrNull()?.let { active = it }
  }

  fun hasPausedThreads() = stacks.isNotEmpty()

  /** Evaluates in the top frame of the active thread, e.g. a breakpoint's log expression. */
  fun evaluateExpression(expression: String): Promise<String?> {
    val frame = active.suspendContext.topFrame ?: return resolvedPromise(null)
    return frame.evaluateContext.evaluate(expression).then { it.value.valueString ?: it.value.toString() }
  }
}

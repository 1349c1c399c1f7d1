package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.values.FunctionValue

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession) : XDebugProcess(session), MultiVmDebugProcess, Disposable {
  private val smartStepIntoState: SmartStepIntoState = SmartStepIntoState()

  private val debugEventListener: DebugEventListener

  private val suspendContextView: AtomicReference<JavaScriptSuspendContext?>

  private val returnValueManager: JSReturnValueManager

  inner class SmartStepIntoState {
    private val RUNTIME_TARGET_VARIABLE: @NonNls String = "__jb_debug_smart_step_into_target"

    @Volatile
    private var target: SmartStepIntoTarget? = null

    /**
     * A true result means the debugger should suspend here, and false means the VM was resumed or
     * the decision is pending. The pending case reports the suspension later through
     * debugEventListener.suspended.
     */
    fun processStepIntoFunction(vm: Vm, context: SuspendContext<out CallFrame>, script: Script): Boolean {
      // The field is read once into a local because processMatch and smartStepIntoFailed clear it,
      // and the async callbacks below still need the same target.
      val target = target
      if (target != null) {
        // Hitting a breakpoint ends the smart step. The exception is a breakpoint on the line the
        // step started from while still in the initial frame, which is not treated as arriving
        // anywhere.
        if (!context.breakpointsHit.isEmpty()) {
          if (target.atInitialFrame) {
            val topFrame = context.topFrame
            if (topFrame == null || target.topFrameInitialLine != topFrame.getLine()) {
              return processMatch(context.topFrame)
            }
          }
          else {
            return processMatch(context.topFrame)
          }
        }

        val topFrame = context.topFrame ?: return smartStepIntoFailed("no top frame")

        if (compareFunctions(target.expectedFunction, topFrame, script)) {
          return processMatch(topFrame)
        }

        val functionName = topFrame.getFunctionName()
        // The runtime comparison is used only when no runtime method info was resolved for the
        // variant and the frame has a name. It compares this.name, or the bare name, with the
        // function stored in RUNTIME_TARGET_VARIABLE.
        if (target.expectedFunction.getRuntimeMethodInfo() == null && functionName != null) {
          // checks at runtime whether the current function is the one stored in the target variable
          topFrame.evaluateContext.evaluate("(this && this." + functionName + " || " + functionName + ") == " + RUNTIME_TARGET_VARIABLE)
            .onProcessed { currentMethodRuntimeInfo ->
              val need2Suspend = (currentMethodRuntimeInfo == null) || currentMethodRuntimeInfo.wasThrown || currentMethodRuntimeInfo.value.getValueString() != "true"
              // A null result, a thrown evaluation, or anything other than "true" counts as a
              // mismatch.
              if (need2Suspend) {
                val mismatchResult = processMismatch(target, topFrame, vm)
                if (mismatchResult) {
                  debugEventListener.suspended(context)
                }
              }
              else {
                val matchResult = processMatch(topFrame)
                if (matchResult) {
                  debugEventListener.suspended(context)
                }
              }
            }
          // The decision is made in the callback above, so the VM stays suspended until one of its
          // branches resolves.
          return false
        }
        return processMismatch(target, topFrame, vm)
      }

      return true
    }

    /**
     * Stepping alternates between the two states. In the initial frame it steps IN, and inside a
     * callee it steps OUT back, then steps IN again to try the next call on the same line.
     */
    private fun processMismatch(target: SmartStepIntoTarget, topFrame: CallFrame, vm: Vm): Boolean {
      if (target.atInitialFrame) {
        // If the frame or line changed while returning, the start point is gone and there is
        // nothing left to step into.
        if (target.topFrameEqualityObject != topFrame.getEqualityObject() || target.topFrameInitialLine != topFrame.getLine()) {
          return smartStepIntoFailed("initial frame lost")
        }

        continueVm(vm, StepAction.IN)
      }
      else {
        // Still being in the starting frame after a step IN means no call was entered.
        if (target.topFrameEqualityObject == topFrame.getEqualityObject()) {
          return smartStepIntoFailed("step into failed")
        }

        continueVm(vm, StepAction.OUT)
      }

      // The flag tracks which side of the call the next stop will land on.
      target.atInitialFrame = !target.atInitialFrame
      return false
    }

    private fun processMatch(topFrame: CallFrame?): Boolean {
      target = null
      // This clears the stored function so it does not stay set in the debuggee.
      topFrame?.evaluateContext?.evaluate("$RUNTIME_TARGET_VARIABLE = undefined")
      return true
    }

    private fun smartStepIntoFailed(message: String): Boolean {
      target = null
      LOG.warn("Smart step into failed: $message")
      return true
    }

    fun startStepInto(variant: FunctionStepIntoVariant, context: XSuspendContext?) {
      val suspendContextView = context as? SuspendContextView
      val topFrame = suspendContextView?.activeVm?.suspendContextManager?.context?.topFrame
      val equalityObject = topFrame?.getEqualityObject()
      if (equalityObject != null) {
        if (variant.getMethodExpression()?.text != null) {
          topFrame!!.evaluateContext
            .evaluate("$RUNTIME_TARGET_VARIABLE = ${variant.getMethodExpression()!!.text}")
            .thenAsync { f -> (f.value as? FunctionValue)?.resolve() ?: Promises.rejectedPromise<FunctionValue>() }
            .onError {}
            .then { variant.setRuntimeMethodInfo(it) }
            .onProcessed{
              // The flag starts false because the step IN below is expected to stop inside a
              // callee.
              target = SmartStepIntoTarget(variant, equalityObject, topFrame.getLine(), false)
              setLastCallFrame(null)
              continueVm(suspendContextView!!.activeVm, StepAction.IN)
            }
          return
        }
      }

      LOG.warn("Smart step into failed: can't evaluate equality object")
      if (suspendContextView != null) {
        continueVm(suspendContextView.activeVm, StepAction.IN)
      }
    }

    fun isActive(): Boolean {
      return target != null
    }
  }

  private class SmartStepIntoTarget(val expectedFunction: FunctionStepIntoVariant, val topFrameEqualityObject: Any, val topFrameInitialLine: Int, @Volatile var atInitialFrame: Boolean)

  private class SmartStepHandler(session: XDebugSession) : JavaScriptSmartStepIntoHandler(session) {
    override fun startStepInto(variant: FunctionStepIntoVariant, context: XSuspendContext?) {
      (mySession.getDebugProcess() as JavaScriptDebugProcess<*>).smartStepIntoState.startStepInto(variant, context)
    }

    override fun computeStepIntoVariants(position: XSourcePosition): Promise<MutableList<FunctionStepIntoVariant?>?> {
      return super.computeStepIntoVariants(position).thenAsync { variantsList ->
        if (!JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
          return@thenAsync Promises.resolvedPromise<MutableList<FunctionStepIntoVariant?>?>(variantsList)
        }
        val result: MutableList<FunctionStepIntoVariant?> = ArrayList()
        Promises.all(variantsList.map { variant ->
                       val methodExpressionText = variant.getMethodExpression()?.text!!
                       // A check that is rejected never reaches this callback, so that variant is
                       // left out of the result.
                       isLibraryFunction(methodExpressionText).then { isLibrary ->
                         if (!isLibrary) {
                           result.add(variant)
                         }
                       }
                     }, result, true)
          .then<MutableList<FunctionStepIntoVariant?>?> { result }
      }
    }

    private fun isLibraryFunction(functionExpression: @NonNls String): Promise<Boolean> {
      val debugProcess =
        mySession.getDebugProcess() as JavaScriptDebugProcess<*>
      val activeContext = debugProcess.suspendContextView.get()
      // Without an active suspend context there is no frame to evaluate in, so the check is
      // rejected.
      if (activeContext == null) {
        return Promises.rejectedPromise()
      }
      val frame = activeContext.getActiveVm().suspendContextManager.context!!.topFrame!!
      return frame.evaluateContext.evaluate(functionExpression)
        .thenAsync<FunctionValue>({ res ->
                                    if (res.wasThrown) {
                                      return@thenAsync Promises.rejectedPromise<FunctionValue>()
                                    }
                                    ((res.value as? FunctionValue) ?: return@thenAsync Promises.rejectedPromise<FunctionValue>()).resolve()
                                  })
        .thenAsync<Script?>({ functionValue -> activeContext.activeVm.scriptManager.getScript(functionValue!!) })
        .then<Boolean>({ it -> debugProcess.isLibraryFile(it!!) })
    }
  }

  class WatchLastMethodReturnValueAction : ToggleAction("", JSDebuggerBundle.message("action.watches.method.return.value.description"), null),
                                           DumbAware {
    private val myText: @Nls String

    init {
      myText = JSDebuggerBundle.message("action.watches.method.return.value.enable")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
      super.update(e)
      val presentation = e.getPresentation()
      presentation.setEnabled(true)
      presentation.setText(myText)
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return JavaScriptDebuggerSettings.getInstance().isWatchReturnValues
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      val currentDebugProcess = getCurrentDebugProcess(e)
      if (currentDebugProcess != null) {
        val returnValueManager = currentDebugProcess.getReturnValueManager()
        if (returnValueManager != null) {
          returnValueManager.enable(state)
        }
      }
      // The setting is stored even when no debug process is active, so the choice still holds when
      // a session starts later.
      JavaScriptDebuggerSettings.getInstance().isWatchReturnValues = state
    }

    private fun getCurrentDebugProcess(e: AnActionEvent): JavaScriptDebugProcess<*>? {
      return DebuggerUIUtil.getSession(e)?.getDebugProcess() as? JavaScriptDebugProcess<*>
    }
  }
}

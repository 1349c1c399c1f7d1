package com.intellij.javascript.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.javascript.debugger.breakpoints.JSLineBreakpointHandler
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.javascript.debugger.sourcemap.findMapping
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.RejectErrorReporter
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.onSuccess

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession) : XDebugProcess(session), MultiVmDebugProcess, Disposable {
  private val exceptionBreakpointHandler: ChromeExceptionBreakpointHandler

  private val suspendContextView = AtomicReference<JavaScriptSuspendContext>()

  @Volatile var lastStep: StepAction? = null
  @Volatile protected var lastCallFrame: CallFrame? = null

  @Volatile protected var isForceStep: Boolean = false

  private val smartStepIntoState: SmartStepIntoState

  private inner class MyDebugEventListener : DebugEventListener {
    /**
     * Captured when the listener is created, so that VM callbacks from other threads run under the
     * same client.
     */
    private val clientId: ClientId? = ClientId.currentOrNull

    override fun scriptRemoved(script: Script) {
      sourceTabManager.removeScript(script)
    }

    override fun scriptContentChanged(newScript: Script) {
      updateBreakpointsInFileForScript(newScript.vm, newScript, true)
    }

    override fun suspended(context: SuspendContext<out CallFrame>) {
      ClientId.withClientId(clientId) {
        val vm = context.vm
        val previousSuspendContext = suspendContextView.get()
        // only the active VM may move the session's position
        val isInActiveVm = previousSuspendContext == null || previousSuspendContext.activeVm == vm
        val script = context.script
        // A stop on the first statement is never shown to the user: any first-line breakpoint is
        // handled, then the VM resumes at once.
        if (vm.breakpointManager.isBreakOnFirstStatement(context)) {
          if (script != null) {
            processFirstLineBreakpoint(script)
          }
          this@JavaScriptDebugProcess.resume(vm)
          return@withClientId
        }

        // Without a script there is nothing to map or step through, so the stop is reported as it
        // is, and only for the active VM.
        if (script == null) {
          setOverlay(context)
          val xSuspendContext = createSuspendContext(context, null)
          if (isInActiveVm) {
            session.positionReached(xSuspendContext)
          }
          return@withClientId
        }

        val callFrame = context.topFrame
        val sourceInfo = if (callFrame == null) null else getSourceInfo(callFrame.functionName, script, callFrame.line, callFrame.column)
        val exceptionData = context.exceptionData
        // Exception stops skip the step logic: the VM resumes unless the library check passes and
        // a matching exception breakpoint is found. Lookup errors are reported through the
        // session.
        if (exceptionData != null) {
          if (checkLibraryStepCondition(script, sourceInfo)) {
            exceptionBreakpointHandler.findBreakpoint(exceptionData)
              .onSuccess(context) { exceptionBreakpoint ->
                if (exceptionBreakpoint == null) {
                  this@JavaScriptDebugProcess.resume(vm)
                }
                else {
                  setOverlay(context)
                  processBreakpointLogExpressionAndSuspend(exceptionBreakpoint, createSuspendContext(context, script), context)
                }
              }
              .onError(RejectErrorReporter(session))
          }
          else {
            this@JavaScriptDebugProcess.resume(vm)
          }
          return@withClientId
        }

        if (isInActiveVm) {
          // Smart step into runs only for the active VM; false means this stop was handled there
          // and must not go further.
          if (!smartStepIntoState.processStepIntoFunction(vm, context, script)) {
            return@withClientId
          }
        }

        val syntheticSuspend = this@JavaScriptDebugProcess.getSyntheticSuspend(context, script)
        // A skipped synthetic suspend is not reported to the session at all.
        if (syntheticSuspend != null && syntheticSuspend.isSkipped) {
          return@withClientId
        }

        var breakpoint = syntheticSuspend?.breakpoint
        // A real breakpoint hit in the active VM cancels the pending step, so this stop is not
        // treated as a step result.
        if (breakpoint != null && isInActiveVm) {
          lastStep = null
          lastCallFrame = null
        }
        val step = this@JavaScriptDebugProcess.lastStep
        val libraryFile = this@JavaScriptDebugProcess.isLibraryFile(script, sourceInfo)
        if (step != null) {
          returnValueManager.updateReturnValue(context)

          // The registry key defaults to true, so native scripts are skipped unless it is turned
          // off.
          if (script.type === Script.Type.NATIVE && Registry.`is`("js.debugger.skip.native.scripts", true)) {
            LOG.debug("Skip break because native script " + script.url)
            this@JavaScriptDebugProcess.resume(vm)
            return@withClientId
          }

          // Forced steps skip this check; otherwise the same step action is resumed so the VM
          // leaves code where stepping is not allowed.
          if (!isForceStep && !isSteppingAllowed(script, sourceInfo)) {
            LOG.debug("Continue (" + step + "), stepping is not allowed in to " + script.url.toDecodedForm())
            this@JavaScriptDebugProcess.continueVm(vm, step)
            return@withClientId
          }

          if (lastCallFrame != null) {
            when (step) {
              StepAction.OVER, StepAction.IN -> {
                if (!isForceStep && isInTranspiledCode(script, callFrame)) {
                  if (LOG.isDebugEnabled) {
                    LOG.debug("Continue ($step), because transpiled code is not mapped (script: $script, top frame: $callFrame)")
                  }
                  this@JavaScriptDebugProcess.continueVm(vm, step)
                  return@withClientId
                }
                // Repeats the step while still on the same source line, and moves lastCallFrame
                // forward so the next check compares against this frame. Stops anyway when a
                // return value is there to show.
                if (Registry.`is`("js.debugger.step.over.skip.same.line", true) && isSameSourceLine(vm, lastCallFrame, callFrame) &&
                    (!returnValueManager.enabled || callFrame?.returnValue == null)) {
                  lastCallFrame = callFrame
                  this@JavaScriptDebugProcess.continueVm(vm, step)
                  return@withClientId
                }

                if ((isForceStep && JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) || !libraryFile) {
                  this@JavaScriptDebugProcess.enableBlackboxing(!libraryFile, vm)
                }
                // Reaching this point ends the step: the saved frame and the force flag are reset
                // for the next one.
                lastCallFrame = null
                isForceStep = false
              }
              // When the VM's step-out is not reliable, still being in a function of the same name
              // means the step-out must be repeated.
              StepAction.OUT -> if (!this@JavaScriptDebugProcess.isVmStepOutCorrect && lastCallFrame!!.functionName == callFrame?.functionName) {
                lastCallFrame = callFrame
                this@JavaScriptDebugProcess.continueVm(vm, step)
                return@withClientId
              }
              else -> {}
            }
          }
        }
        else if (breakpoint != null && JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
          this@JavaScriptDebugProcess.enableBlackboxing(!libraryFile, vm)
        }

        if (breakpoint == null) {
          this@JavaScriptDebugProcess.setOverlay(context)

          // A plain stop ends any run-to-location request, so its temporary breakpoints are
          // removed.
          this@JavaScriptDebugProcess.lineBreakpointManager.clearRunToLocationBreakpoints(vm)
          session.positionReached(createSuspendContext(context, script))
        }
        else {
          session.setBreakpointVerified(breakpoint)
          this@JavaScriptDebugProcess.processBreakpointLogExpressionAndSuspend(breakpoint, createSuspendContext(context, script), context)
        }
      }
    }

    override fun resumed(vm: Vm) {
      ClientId.withClientId(clientId) {
        // With several paused threads, one resume only updates the views; the session resumes and
        // the view is cleared only once no thread is still paused.
        val suspendContext = suspendContextView.get()
        if (suspendContext != null) {
          suspendContext.resume(vm)
          if (suspendContext.hasPausedThreads()) {
            session.rebuildViews()
            return@withClientId
          }
          else {
            suspendContextView.set(null)
          }
        }

        LOG.debug("Session resumed")
        session.resume()
      }
    }

    override fun childVmAdded(childVm: Vm) {
      // A new child VM gets its setup first, then every enabled line breakpoint.
      beforeInitBreakpoints(childVm)
      processActiveBreakpoints { handler, breakpoint -> handler.manager.setBreakpoint(childVm, breakpoint) }
    }

    private fun processActiveBreakpoints(processor: (JSLineBreakpointHandler, XLineBreakpoint<*>) -> Unit) {
      val breakpointManager = XDebuggerManager.getInstance(session.getProject()).breakpointManager
      for (handler in breakpointHandlers) {
        if (handler is JSLineBreakpointHandler) {
          // The breakpoint list is read inside a read action.
          val breakpoints = runReadAction {
            breakpointManager.allBreakpoints
              .filterIsInstance<XLineBreakpoint<*>>()
              .filter { it.isEnabled && handler.breakpointTypeClass.isInstance(it.type) }
          }
          for (breakpoint in breakpoints) {
            processor(handler, breakpoint)
          }
        }
      }
    }

    // true when the top frame lies in generated code that has no mapping back to a source
    private fun isInTranspiledCode(script: Script, callFrame: CallFrame?): Boolean {
      val sourceMap = script.sourceMap
      if (sourceMap == null || callFrame == null) {
        return false
      }
      val mappingEntry = findMapping(sourceMap, callFrame.line, callFrame.column)
      // A missing mapping and a mapping with no source both give -1, and so count as unmapped.
      val source = mappingEntry?.source ?: -1
      return source == -1
    }
  }

  /**
   * Only scriptId is in the constructor, so equality and hashCode ignore ranges.
   */
  data class ScriptRanges(val scriptId: CharSequence) {
    val ranges: MutableList<Pair<Int, Int>> = ArrayList()
  }

  class ShowGettersAndSettersAction : ToggleAction(JSDebuggerBundle.message("action.watches.show.getter.and.setter.functions.enable"),
                                                   JSDebuggerBundle.message("action.watches.show.getter.and.setter.functions.description"), null),
                                      DumbAware {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun isSelected(e: AnActionEvent): Boolean =
      JavaScriptDebuggerSettings.getInstance().showGetterAndSetterFunctions

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      getCurrentDebugProcess(e)?.session?.rebuildViews()
      JavaScriptDebuggerSettings.getInstance().showGetterAndSetterFunctions = state
    }

    private fun getCurrentDebugProcess(e: AnActionEvent): JavaScriptDebugProcess<*>? =
      DebuggerUIUtil.getSession(e)?.debugProcess as? JavaScriptDebugProcess<*>
  }
}

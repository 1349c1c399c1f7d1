// Stand-in for the script-debugger library's VM model (org.jetbrains.debugger): VM, scripts, breakpoints, pauses, evaluation
package org.jetbrains.debugger

import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.Value

interface Vm {
  val debugListener: DebugEventListener
  val attachStateManager: AttachStateManager
  val scriptManager: ScriptManager
  val breakpointManager: BreakpointManager
  val suspendContextManager: SuspendContextManager
  val evaluateContext: EvaluateContext?
  var presentableName: String
}

interface AttachStateManager {
  val isAttached: Boolean
  fun detach(): Promise<*>
}

interface Script {
  enum class Type { NATIVE, NORMAL }
  val type: Type
  val url: Url
  val vm: Vm
  val line: Int
  val column: Int
  val endLine: Int
  val sourceMapUrl: String?
  var sourceMap: SourceMap?
}

interface ScriptManager {
  val scripts: Collection<Script>
  fun getScript(frame: CallFrame): Script?
  fun getScript(function: FunctionValue): Promise<Script?>
  fun findScriptById(id: String): Script?
  fun findScriptByUrl(url: String): Script?
  fun findScriptByUrl(url: Url): Script?
  fun hasSource(script: Script): Boolean
  fun getSource(script: Script): Promise<String>
}

data class Location(val url: Url, val line: Int, val column: Int = -1, val script: Script? = null) {
  constructor(script: Script, line: Int, column: Int) : this(script.url, line, column, script)
}

enum class StepAction { CONTINUE, IN, OVER, OUT }

interface SuspendContext<out F : CallFrame> {
  val vm: Vm
  val script: Script?
  val topFrame: F?
  val frames: List<F>
  val exceptionData: ExceptionData?
  val breakpointsHit: List<Breakpoint>
  val hasUnresolvedBreakpointsHit: Boolean
}

interface SuspendContextManager {
  val context: SuspendContext<*>?
  fun continueVm(stepAction: StepAction): Promise<*>
  fun suspend(): Promise<*>
  fun setOverlayMessage(message: String?)
}

interface ExceptionData {
  val exceptionValue: Value
  val isUncaught: Boolean
  val exceptionMessage: String?
}

interface Scope {
  val type: String
  val description: String?
  fun getVariables(): Promise<List<Variable>>
}

class Variable(val name: String, val value: Value?, val getter: Value? = null, val setter: Value? = null)

interface EvaluateContext {
  fun evaluate(expression: String): Promise<EvaluateResult>
}

class EvaluateResult(val value: Value, val wasThrown: Boolean = false)

abstract class BreakpointTarget {
  data class ScriptId(val script: Script) : BreakpointTarget() {
    override fun toString() = script.url.toExternalForm()
  }
  data class ScriptName(val name: String) : BreakpointTarget() {
    constructor(script: Script) : this(script.url.toExternalForm())
    override fun toString() = name
  }
}

data class ScriptRegExpBreakpointTarget(val regExp: String) : BreakpointTarget() {
  override fun toString() = regExp
}

interface Breakpoint {
  val target: BreakpointTarget
  val line: Int
  val column: Int
  val condition: String?
  val enabled: Boolean
  val isResolved: Boolean
}

interface BreakpointListener {
  fun resolved(breakpoint: Breakpoint) {}
  fun errorOccurred(breakpoint: Breakpoint, errorMessage: String?) {}
}

interface BreakpointManager {
  open class SetBreakpointResult
  class BreakpointCreated(val breakpoint: Breakpoint, val isRegistered: Promise<out Breakpoint>) : SetBreakpointResult()
  class BreakpointExist(val existingBreakpoint: Breakpoint) : SetBreakpointResult()

  val breakpoints: Collection<Breakpoint>
  val regExpBreakpointSupported: Boolean
  fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int = -1, url: Url? = null, condition: String? = null): SetBreakpointResult
  fun remove(breakpoint: Breakpoint): Promise<*>
  fun removeAll(): Promise<*>
  fun enableBreakpoints(enabled: Boolean): Promise<*>
  fun setBreakOnFirstStatement()
  fun isBreakOnFirstStatement(context: SuspendContext<*>): Boolean
  fun addBreakpointListener(listener: BreakpointListener)
}

interface DebugEventListener {
  fun suspended(context: SuspendContext<out CallFrame>) {}
  fun resumed(vm: Vm) {}
  fun scriptAdded(vm: Vm, script: Script) {}
  fun scriptRemoved(script: Script) {}
  fun scriptsCleared() {}
  fun scriptContentChanged(newScript: Script) {}
  fun navigated(newUrl: String) {}
  fun childVmAdded(childVm: Vm) {}
  fun errorOccurred(errorMessage: String) {}
}

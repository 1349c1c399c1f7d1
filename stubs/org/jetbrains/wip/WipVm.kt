// Stand-in for the WIP client's VM (org.jetbrains.wip): scripts, breakpoints, pauses, evaluation and values of a Chrome or Node.js debuggee
package org.jetbrains.wip

import com.google.gson.JsonObject
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.MessageError
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.collectResults
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.AttachStateManager
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointListener
import org.jetbrains.debugger.BreakpointManager
import org.jetbrains.debugger.BreakpointManager.BreakpointCreated
import org.jetbrains.debugger.BreakpointManager.BreakpointExist
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptManager
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.SuspendContextManager
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.bool
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.jsonParams
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.objects
import org.jetbrains.wip.protocol.str
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class WipVm(val commandProcessor: WipCommandProcessor = WipCommandProcessor(), override val debugListener: DebugEventListener = object : DebugEventListener {}) : Vm {
  override var presentableName: String = "Chrome"
  @Volatile var currentUrl: Url? = null
  override val scriptManager = WipScriptManager(this)
  override val breakpointManager = WipBreakpointManager(this)
  override val suspendContextManager = WipSuspendContextManager(this)
  override val evaluateContext: EvaluateContext = WipEvaluateContext(this, null)
  val workerManager = WipWorkerManager()
  val networkManager = WipNetworkManager()
  override val attachStateManager = object : AttachStateManager {
    override val isAttached get() = commandProcessor.isOpen
    override fun detach(): Promise<*> = send("Debugger.disable").thenAsync { commandProcessor.close() }.onError { commandProcessor.close() }
  }

  init {
    val events = commandProcessor.eventMap
    events.add("Debugger.scriptParsed") { scriptManager.added(it) }
    events.add("Debugger.paused") { suspendContextManager.paused(it) }
    events.add("Debugger.resumed") { suspendContextManager.resumed() }
    events.add("Debugger.breakpointResolved") { breakpointManager.resolved(it) }
    events.add("Runtime.executionContextsCleared") { scriptManager.cleared() }
    events.add("Runtime.executionContextDestroyed") { scriptManager.contextDestroyed(it.int("executionContextId")) }
    events.add("Network.requestWillBeSent") { networkManager.add(it) }
    events.add("Page.frameNavigated") { p ->
      val frame = p.obj("frame")
      if (frame != null && frame.str("parentId") == null) frame.str("url")?.let { currentUrl = Urls.newFromEncoded(it); debugListener.navigated(it) }
    }
    events.add("Target.attachedToTarget") { p ->
      val id = p.str("sessionId")!!
      val info = p.obj("targetInfo")!!
      if (info.str("type") != "worker") { send("Target.detachFromTarget", jsonParams("sessionId" to id)).onError {}; return@add }
      val child = WipVm(commandProcessor.attach(id), debugListener).apply { presentableName = info.str("url")!!.substringAfterLast('/') }
      workerIds.add(info.str("targetId")!!)
      child.enable().onSuccess { commandProcessor.runOnEventThread {
        workerManager.workerList.add(child); debugListener.childVmAdded(child); child.runIfWaitingForDebugger()
      } }
    }
    events.add("Target.detachedFromTarget") { p ->
      commandProcessor.detach(p.str("sessionId"))?.let { c -> workerManager.workerList.removeIf { (it as WipVm).commandProcessor === c } }
      workerIds.remove(p.str("targetId"))
    }
  }

  fun send(method: String, params: JsonObject = JsonObject()): Promise<JsonObject> = commandProcessor.send(WipRequest(method, params) { it })

  open fun enable(): Promise<*> {
    send("Runtime.enable")
    for (domain in listOf("Page", "Log", "Network", "DOM", "Overlay")) send("$domain.enable").onError {}
    send("Target.setAutoAttach", jsonParams("autoAttach" to true, "waitForDebuggerOnStart" to true, "flatten" to true)).onError {}
    return send("Debugger.enable")
  }

  fun runIfWaitingForDebugger() { send("Runtime.runIfWaitingForDebugger").onError {} }

  val workerIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
  fun hasWorker(workerId: String?): Boolean = workerId != null && workerId in workerIds

  override fun toString() = presentableName
}

open class NodeWipVm(commandProcessor: WipCommandProcessor, debugListener: DebugEventListener) : WipVm(commandProcessor, debugListener) {
  init {
    presentableName = "Node.js"
    commandProcessor.eventMap.add("Runtime.executionContextDestroyed") { commandProcessor.close() }
  }
  override fun enable(): Promise<*> = send("Runtime.enable").thenAsync { send("Debugger.enable") }
}

class WipWorkerManager {
  val workerList = CopyOnWriteArrayList<Vm>()
}

class WipNetworkRequest(val json: JsonObject) {
  val url: String? get() = json.obj("request")?.str("url")
  val method: String? get() = json.obj("request")?.str("method")
  override fun toString() = "$method $url"
}

class WipNetworkManager {
  private val requests = object : LinkedHashMap<String, WipNetworkRequest>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, WipNetworkRequest>?) = size > 1000
  }
  internal fun add(params: JsonObject) = params.str("requestId")?.let { synchronized(requests) { requests[it] = WipNetworkRequest(params) } }
  fun retrieveRequest(requestId: String?): WipNetworkRequest? = requestId?.let { synchronized(requests) { requests[it] } }
}

class WipScript(override val vm: WipVm, params: JsonObject) : Script {
  val id: String = params.str("scriptId")!!
  val rawUrl: String = params.str("url") ?: ""
  override val url: Url = Urls.newFromEncoded(rawUrl)
  override val type = Script.Type.NORMAL
  override val line = params.int("startLine") ?: 0
  override val column = params.int("startColumn") ?: 0
  override val endLine = params.int("endLine") ?: 0
  override val sourceMapUrl: String? = params.str("sourceMapURL")?.ifEmpty { null }
  val executionContextId = params.int("executionContextId")
  override var sourceMap: SourceMap? = null
  internal var source: Promise<String>? = null
  override fun toString() = "[$id] $rawUrl"
}

class WipScriptManager(private val vm: WipVm) : ScriptManager {
  private val byId = ConcurrentHashMap<String, WipScript>()
  override val scripts: Collection<Script> get() = byId.values

  internal fun added(params: JsonObject) = WipScript(vm, params).let { byId[it.id] = it; vm.debugListener.scriptAdded(vm, it) }
  internal fun cleared() { byId.clear(); vm.debugListener.scriptsCleared() }
  internal fun contextDestroyed(contextId: Int?) = byId.values.filter { it.executionContextId == contextId }.forEach {
    byId.remove(it.id); vm.debugListener.scriptRemoved(it)
  }

  override fun getScript(frame: CallFrame): Script? = (frame as? WipCallFrame)?.let { byId[it.scriptId] }
  override fun getScript(function: FunctionValue): Promise<Script?> = function.resolve().then { (it as? WipFunction)?.let { f -> byId[f.getScriptId()] } }
  override fun findScriptById(id: String): Script? = byId[id]
  override fun findScriptByUrl(url: String): Script? = byId.values.firstOrNull { it.rawUrl == url } ?: byId.values.firstOrNull { it.url.toDecodedForm() == url }
  override fun findScriptByUrl(url: Url): Script? = byId.values.firstOrNull { it.url == url } ?: findScriptByUrl(url.toExternalForm())
  override fun hasSource(script: Script) = true
  override fun getSource(script: Script): Promise<String> = (script as WipScript).source
    ?: vm.commandProcessor.send(WipRequest("Debugger.getScriptSource", jsonParams("scriptId" to script.id)) { it.str("scriptSource") ?: "" })
      .also { script.source = it }
}

class WipBreakpoint(override val target: BreakpointTarget, override val line: Int, override val column: Int, override val condition: String?) : Breakpoint {
  override val enabled = true
  @Volatile var id: String? = null
  val locations: MutableList<JsonObject> = CopyOnWriteArrayList()
  override val isResolved get() = locations.isNotEmpty()
  internal lateinit var registered: Promise<Breakpoint>
  override fun toString() = "$target:$line:$column"
}

class WipBreakpointManager(private val vm: WipVm) : BreakpointManager {
  private val list = CopyOnWriteArrayList<WipBreakpoint>()
  private val listeners = CopyOnWriteArrayList<BreakpointListener>()
  @Volatile private var breakOnFirstStatement = false
  @Volatile private var removal: Promise<*> = resolvedPromise()
  override val breakpoints: Collection<Breakpoint> get() = list
  override val regExpBreakpointSupported = true

  override fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int, url: Url?, condition: String?): BreakpointManager.SetBreakpointResult {
    list.firstOrNull { it.target == target && it.line == line && it.column == column && it.condition == condition }?.let { return BreakpointExist(it) }
    val breakpoint = WipBreakpoint(target, line, column, condition)
    list.add(breakpoint)
    val col = column.takeIf { it >= 0 }
    val cond = condition?.ifEmpty { null }
    val request = if (target is BreakpointTarget.ScriptId) {
      val location = jsonParams("scriptId" to (target.script as WipScript).id, "lineNumber" to line, "columnNumber" to col)
      WipRequest("Debugger.setBreakpoint", jsonParams("location" to location, "condition" to cond)) { r -> r.str("breakpointId") to listOfNotNull(r.obj("actualLocation")) }
    }
    else {
      val key = if (target is ScriptRegExpBreakpointTarget) "urlRegex" else "url"
      WipRequest("Debugger.setBreakpointByUrl", jsonParams("lineNumber" to line, key to target.toString(), "columnNumber" to col, "condition" to cond)) { r ->
        r.str("breakpointId") to (r.arr("locations")?.objects() ?: emptyList())
      }
    }
    breakpoint.registered = AsyncPromise<Any?>().also { p -> removal.onProcessed { p.setResult(null) } }.thenAsync { vm.commandProcessor.send(request) }.then { (id, locations) ->
      breakpoint.id = id
      breakpoint.locations.addAll(locations)
      if (locations.isNotEmpty()) listeners.forEach { it.resolved(breakpoint) }
      breakpoint as Breakpoint
    }.onError { e -> list.remove(breakpoint); listeners.forEach { it.errorOccurred(breakpoint, e.message) } }
    return BreakpointCreated(breakpoint, breakpoint.registered)
  }

  internal fun resolved(params: JsonObject) {
    val breakpoint = findById(params.str("breakpointId")) ?: return
    params.obj("location")?.let { breakpoint.locations.add(it) }
    listeners.forEach { it.resolved(breakpoint) }
  }

  fun findById(id: String?): WipBreakpoint? = list.firstOrNull { it.id != null && it.id == id }

  override fun remove(breakpoint: Breakpoint): Promise<*> {
    val b = breakpoint as WipBreakpoint
    list.remove(b)
    return b.registered.thenAsync { vm.send("Debugger.removeBreakpoint", jsonParams("breakpointId" to b.id)) }.also { removal = it }
  }

  override fun removeAll(): Promise<*> = list.map { b -> remove(b).then { } }.collectResults(true)
  override fun enableBreakpoints(enabled: Boolean): Promise<*> = vm.send("Debugger.setBreakpointsActive", jsonParams("active" to enabled))

  override fun setBreakOnFirstStatement() {
    breakOnFirstStatement = true
    vm.send("Debugger.setInstrumentationBreakpoint", jsonParams("instrumentation" to "beforeScriptExecution"))
  }

  override fun isBreakOnFirstStatement(context: SuspendContext<*>) = breakOnFirstStatement && (context as? WipSuspendContext)?.reason == "instrumentation"
  override fun addBreakpointListener(listener: BreakpointListener) { listeners.add(listener) }
}

class WipSuspendContextManager(private val vm: WipVm) : SuspendContextManager {
  @Volatile override var context: WipSuspendContext? = null
    private set

  internal fun paused(params: JsonObject) = WipSuspendContext(vm, params).let { context = it; vm.debugListener.suspended(it) }
  internal fun resumed() { context = null; vm.debugListener.resumed(vm) }

  override fun continueVm(stepAction: StepAction): Promise<*> = vm.send(when (stepAction) {
    StepAction.CONTINUE -> "Debugger.resume"
    StepAction.IN -> "Debugger.stepInto"
    StepAction.OVER -> "Debugger.stepOver"
    StepAction.OUT -> "Debugger.stepOut"
  })

  override fun suspend(): Promise<*> = if (context != null) resolvedPromise(Unit) else vm.send("Debugger.pause")

  override fun setOverlayMessage(message: String?) {
    if (vm !is NodeWipVm) vm.send("Overlay.setPausedInDebuggerMessage", jsonParams("message" to message)).onError {}
  }
}

class WipSuspendContext(override val vm: WipVm, params: JsonObject) : SuspendContext<WipCallFrame> {
  val reason: String? = params.str("reason")
  override val frames: List<WipCallFrame> = (params.arr("callFrames")?.objects() ?: emptyList()).let { list -> list.mapIndexed { i, f -> WipCallFrame(vm, f, list.size - i) } }
  override val topFrame: WipCallFrame? = frames.firstOrNull()
  private val data = params.obj("data")
  override val script: Script? = (topFrame?.scriptId ?: data?.str("scriptId"))?.let { vm.scriptManager.findScriptById(it) }
  private val hitIds = params.arr("hitBreakpoints")?.map { it.asString } ?: emptyList()
  override val breakpointsHit: List<Breakpoint> = hitIds.mapNotNull { vm.breakpointManager.findById(it) }
  override val hasUnresolvedBreakpointsHit = breakpointsHit.size < hitIds.size
  override val exceptionData: ExceptionData? = if (reason == "exception" || reason == "promiseRejection") WipExceptionData(vm, data ?: JsonObject()) else null
  // a first-line breakpoint at the start makes the reason "ambiguous", listing both
  fun isBreakOnStart() = reason == "Break on start" || data?.arr("reasons")?.objects()?.any { it.str("reason") == "Break on start" } == true
}

class WipExceptionData(vm: WipVm, data: JsonObject) : ExceptionData {
  override val exceptionValue: Value = createValue(vm, data)
  override val isUncaught = data.bool("uncaught")
  override val exceptionMessage: String? = data.str("description")?.lineSequence()?.firstOrNull() ?: exceptionValue.valueString
}

class WipFunctionLocation(private val json: JsonObject) {
  val lineNumber: Int get() = json.int("lineNumber") ?: 0
  val columnNumber: Int get() = json.int("columnNumber") ?: 0
  fun scriptId(): String = json.str("scriptId") ?: ""
  override fun toString() = "${scriptId()}:$lineNumber:$columnNumber"
}

class WipCallFrame(val vm: WipVm, private val json: JsonObject, depthFromBottom: Int) : CallFrame {
  val callFrameId: String? = json.str("callFrameId")
  private val location = json.obj("location") ?: JsonObject()
  val scriptId: String? = location.str("scriptId")
  val functionLocation: WipFunctionLocation? = json.obj("functionLocation")?.let(::WipFunctionLocation)
  private val evaluateContext = WipEvaluateContext(vm, callFrameId)
  private val equalityObject = "$depthFromBottom@$functionLocation"
  val thisObject: Value? get() = json.obj("this")?.let { createValue(vm, it) }
  override fun getLine() = location.int("lineNumber") ?: 0
  override fun getColumn() = location.int("columnNumber") ?: 0
  override fun getFunctionName(): String? = json.str("functionName")?.ifEmpty { null }
  override fun getEvaluateContext() = evaluateContext
  override fun getReturnValue(): Value? = json.obj("returnValue")?.let { createValue(vm, it) }
  override fun getEqualityObject(): Any = equalityObject
  override fun getVariableScopes(): List<Scope> = json.arr("scopeChain")?.objects()?.map { s ->
    object : Scope {
      override val type = s.str("type") ?: "local"
      override val description = s.str("name")
      override fun getVariables() = getProperties(vm, s.obj("object")?.str("objectId"), true)
    }
  } ?: emptyList()
  override fun toString() = "${getFunctionName()} at $scriptId:${getLine()}:${getColumn()}"
}

class WipEvaluateContext(private val vm: WipVm, private val callFrameId: String?) : EvaluateContext {
  override fun evaluate(expression: String): Promise<EvaluateResult> {
    val params = jsonParams("expression" to expression, "callFrameId" to callFrameId)
    return vm.send(if (callFrameId == null) "Runtime.evaluate" else "Debugger.evaluateOnCallFrame", params)
      .then { EvaluateResult(createValue(vm, it.obj("result") ?: JsonObject()), it.has("exceptionDetails")) }
  }
}

fun createValue(vm: WipVm, json: JsonObject): Value = when (json.str("type")) {
  "function" -> WipFunction(vm, json, null)
  "object" -> if (json.str("subtype") == "null") WipValue(json) else WipObjectValue(vm, json)
  else -> WipValue(json)
}

internal fun getProperties(vm: WipVm, objectId: String?, ownProperties: Boolean): Promise<List<Variable>> =
  if (objectId == null) resolvedPromise(emptyList())
  else vm.send("Runtime.getProperties", jsonParams("objectId" to objectId, "ownProperties" to ownProperties)).then { r ->
    (r.arr("result")?.objects() ?: emptyList()).map { p ->
      val (getter, setter) = listOf("get", "set").map { k -> p.obj(k)?.takeIf { it.str("type") == "function" }?.let { createValue(vm, it) } }
      Variable(p.str("name") ?: "", (p.obj("value") ?: p.obj("get"))?.let { createValue(vm, it) }, getter, setter)
    }
  }

open class WipValue(val json: JsonObject) : Value {
  val objectId: String? get() = json.str("objectId")
  override fun getType(): ValueType = when (json.str("type")) {
    "number" -> ValueType.NUMBER
    "string" -> ValueType.STRING
    "boolean" -> ValueType.BOOLEAN
    "function" -> ValueType.FUNCTION
    "symbol" -> ValueType.SYMBOL
    "bigint" -> ValueType.BIGINT
    "object" -> when (json.str("subtype")) { "null" -> ValueType.NULL; "array" -> ValueType.ARRAY; "node" -> ValueType.NODE; else -> ValueType.OBJECT }
    else -> ValueType.UNDEFINED
  }
  override fun getValueString(): String? = json.get("value")?.takeIf { it.isJsonPrimitive }?.asString
    ?: json.str("unserializableValue") ?: json.str("description") ?: if (getType() == ValueType.NULL) "null" else json.str("type")
  override fun toString() = getValueString() ?: ""
}

open class WipObjectValue(val vm: WipVm, json: JsonObject) : WipValue(json), ObjectValue {
  override val className: String? get() = json.str("className")
  override fun getProperties(): Promise<List<Variable>> = getProperties(vm, objectId, true)
}

class WipFunction(vm: WipVm, json: JsonObject, private val location: JsonObject?) : WipObjectValue(vm, json), FunctionValue {
  override fun resolve(): Promise<FunctionValue> = if (location != null) resolvedPromise(this)
  else vm.send("Runtime.getProperties", jsonParams("objectId" to objectId, "ownProperties" to true)).thenAsync { r ->
    val found = r.arr("internalProperties")?.objects()?.firstOrNull { it.str("name") == "[[FunctionLocation]]" }?.obj("value")?.obj("value")
    if (found == null) rejectedPromise(MessageError("No function location")) else resolvedPromise(WipFunction(vm, json, found))
  }
  fun getOpenParenLine(): Int = location?.int("lineNumber") ?: -1
  fun getOpenParenColumn(): Int = location?.int("columnNumber") ?: -1
  fun getScriptId(): String = location?.str("scriptId") ?: ""
}

fun computeName(parts: List<String>): String? {
  val pid = parts.firstOrNull()?.takeIf { it.isNotBlank() } ?: return null
  val argv = parts.drop(1).joinToString("|").split(',').filter { it.isNotEmpty() }
  val main = argv.getOrNull(1) ?: argv.firstOrNull() ?: return "Process $pid"
  return "${main.substringAfterLast('/').substringAfterLast('\\')} ($pid)"
}

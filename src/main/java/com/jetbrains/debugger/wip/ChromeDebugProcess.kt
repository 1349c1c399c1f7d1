/*
 * Drives a Chrome DevTools protocol debug session: it turns console, log, exception and message
 * events of each WipVm into console messages, and decides whether a pause on start is shown. It
 * also keeps blackboxing, the skipping of library code while stepping, in step with settings and
 * source maps. When the connection starts, onStart registers the print handlers and sets the async
 * stack depth, and child VMs get the same handlers. sourceMapFound computes blackboxed ranges per
 * script into blackBoxedScripts and raises patternsUpdateNeeded. setBlackboxing and
 * clearBlackboxing send the patterns and ranges to a VM and lower that flag, and a size-bounded
 * cache remembers the per-URL decision.
 */
package com.jetbrains.debugger.wip

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.FunctionStepIntoVariant
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.SyntheticSuspendBreakpointInfo
import com.intellij.javascript.debugger.chrome.wip.WipConsoleAPICalled
import com.intellij.javascript.debugger.chrome.wip.WipConsoleMessageTask
import com.intellij.javascript.debugger.chrome.wip.WipCssManager
import com.intellij.javascript.debugger.chrome.wip.WipExceptionThrown
import com.intellij.javascript.debugger.chrome.wip.WipLogEntry
import com.intellij.javascript.debugger.console.ConsoleMessage
import com.intellij.javascript.debugger.console.ConsolePrinterSettings
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PatternUtil
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.NodeWipVm
import org.jetbrains.wip.WipCallFrame
import org.jetbrains.wip.WipFunction
import org.jetbrains.wip.WipScript
import org.jetbrains.wip.WipSuspendContext
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.computeName
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.debugger.ScriptPosition
import org.jetbrains.wip.protocol.debugger.SetAsyncCallStackDepth
import org.jetbrains.wip.protocol.debugger.SetBlackboxPatterns
import org.jetbrains.wip.protocol.debugger.SetBlackboxedRanges
import org.jetbrains.wip.protocol.debugger.SetSkipAllPauses
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.log.LogEntryValue
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData

/**
 * Upper bound on the number of URL decisions kept in blackBoxCache.
 */
private const val BlackBoxCacheMaxSize = 3000L

/**
 * True only for log entries from a worker whose id the VM knows; addMessageHandler prints none of
 * these.
 */
internal fun isWorkerMessage(message: Any, vm: Vm?): Boolean {
  return when {
  message is EntryAddedEventData && message.entry().source() == LogEntryValue.Source.WORKER -> (vm as WipVm).hasWorker(message.entry().workerId)
  else -> false
  }
}

/**
 * Compares two protocol events of the same kind by their visible content rather than identity;
 * events of different kinds, or of a kind not handled here, are unequal.
 */
internal fun messagesEquals(m1: Any, m2: Any): Boolean {
  if (m1 is ConsoleAPICalledEventData) {
    if (m2 !is ConsoleAPICalledEventData) {
      return false
    }
    if (m1.type() != m2.type() || m1.executionContextId != m2.executionContextId) {
      return false
    }
    // Only the top call frame is compared, so two calls from the same site with different deeper
    // stacks count as equal.
    val stackTrace1 = m1.stackTrace?.callFrames()?.getOrNull(0)
    val stackTrace2 = m2.stackTrace?.callFrames()?.getOrNull(0)
    if (stackTrace1 != stackTrace2) {
      return false
    }
    // Arguments match when each position has an equal value and an equal objectId.
    return listsAreEqual(m1.args(), m2.args()) { a1, a2 -> a1.value() == a2.value() && a1.objectId == a2.objectId }
  }
  else if (m1 is EntryAddedEventData) {
    if (m2 !is EntryAddedEventData) {
      return false
    }
    val e1 = m1.entry()
    val e2 = m2.entry()

    // Source and level are compared by reference, the rest by value.
    return e1.lineNumber == e2.lineNumber &&
           e1.source() === e2.source() &&
           e1.level() === e2.level() &&
           e1.url == e2.url &&
           e1.text() == e2.text()
  }
  else if (m1 is ExceptionThrownEventData) {
    if (m2 !is ExceptionThrownEventData) {
      return false
    }
    val e1 = m1.exceptionDetails()
    val e2 = m2.exceptionDetails()

    return e1.url == e2.url &&
           e1.lineNumber == e2.lineNumber &&
           e1.columnNumber == e2.columnNumber &&
           e1.text() == e2.text()
  }
  else if (m1 is MessageAddedEventData) {
    if (m2 !is MessageAddedEventData) {
      return false
    }
    val e1 = m1.message()
    val e2 = m2.message()

    return e1.executionContextId == e2.executionContextId &&
           e1.line == e2.line &&
           e1.column == e2.column &&
           e1.level() === e2.level() &&
           e1.url == e2.url &&
           e1.text() == e2.text() &&
           e1.parameters == e2.parameters
  }
  else {
    return false
  }
}

/**
 * Two null lists are equal and one null list never is; otherwise sizes must match and each pair,
 * in order, must pass comparator, stopping at the first mismatch.
 */
private inline fun <T> listsAreEqual(a1: List<T>?, a2: List<T>?, comparator: (T, T) -> Boolean): Boolean {
  if (a1 == null || a2 == null) {
    return a1 == null && a2 == null
  }
  else if (a1.size != a2.size) {
    return false
  }
  for (i in a1.indices) {
    if (!comparator(a1[i], a2[i])) {
      return false
    }
  }
  return true
}

open class ChromeDebugProcess(
  session: XDebugSession,
  finder: DebuggableFileFinder,
  connection: VmConnection<out WipVm>,
  executionResult: ExecutionResult? = null,
) : JavaScriptDebugProcess<VmConnection<out WipVm>>(session, finder, connection, executionResult) {
  /**
   * With weakKeys, Caffeine compares keys by identity, so an equal but distinct Url misses and is
   * computed again.
   */
  private val blackBoxCache: Cache<Url, Boolean> = Caffeine.newBuilder().weakKeys().maximumSize(BlackBoxCacheMaxSize).build()
  val cssManager: WipCssManager = WipCssManager(this)

  init {
    // onStart runs once the connection starts, with its VM.
    connection.executeOnStart(ChromeDebugProcessOnStartClosure(this))
    connection.addDebugListener(object : DebugEventListener {
      override fun navigated(newUrl: String) {
        // runBlocking holds the listener's thread until the console is cleared, and only then is
        // CSS state cleared.
        runBlocking(block = ChromeDebugProcessNavigatedClosure(this@ChromeDebugProcess))
        cssManager.clear()
      }

      override fun childVmAdded(childVm: Vm) {
        if (childVm is WipVm) {
          // Child VMs get only the print handlers, not the async stack depth that onStart sends.
          registerVmPrintEvents(childVm)
        }
      }
    })

    session.addSessionListener(object : XDebugSessionListener {
      override fun breakpointsMuted(muted: Boolean) {
        setMuteBreakpoints(muted)
      }
    })
  }

  protected open fun onStart(vm: WipVm) {
    registerVmPrintEvents(vm)

    // The depth comes from the registry on each start, so a changed value applies to the next VM.
    val asyncCallStackDepth = Registry.get("js.debugger.async.call.stack.depth").asInteger()
    vm.commandProcessor.send(SetAsyncCallStackDepth(asyncCallStackDepth))
  }

  override fun configureConsolePrinter() = ConsolePrinterSettings(ChromeDebugProcessConfigureConsolePrinterClosure)

  private fun registerVmPrintEvents(vm: WipVm) {
    addMessageHandler(vm, this, ConsoleAPICalledEventData.TYPE) { WipConsoleAPICalled(it, vm) }

    addMessageHandler(vm, this, EntryAddedEventData.TYPE) { WipLogEntry(it.entry(), vm.networkManager.retrieveRequest(it.entry().networkRequestId)) }
    addMessageHandler(vm, this, ExceptionThrownEventData.TYPE) { WipExceptionThrown(it, vm) }

    addMessageHandler(vm, this, MessageAddedEventData.TYPE) {
      WipConsoleMessageTask(
        it.message(),
        vm,
        vm.networkManager.retrieveRequest(it.message().networkRequestId)
      )
    }
  }

  override val currentLocationUrl: Url? get() = (activeOrMainVm as WipVm?)?.currentUrl

  override fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    val vm = context.vm
    // A pause on start exists only to let breakpoints be set before any code runs; it is resumed
    // and never shown to the user, unless a breakpoint of the user's stops there too.
    if (context is WipSuspendContext && context.isBreakOnStart() && context.breakpointsHit.all(lineBreakpointManager::isOnlyFirstLineBreakpoint)) {
      // Called while the VM is still paused.
      initBreakpoints()
      // A Node child VM is renamed from its pid and argv before it resumes; resume waits until
      // that evaluation is processed.
      if (vm != mainVm && vm is NodeWipVm) {
        evaluateProcessName(vm).onProcessed { resume(vm) }
      } else {
        resume(vm)
      }
      return SyntheticSuspendBreakpointInfo.SKIP
    }
    // Any other pause goes through normal breakpoint handling.
    return processBreakpointsHit(context, script = script)
  }

  override fun compareFunctions(expectedFunction: FunctionStepIntoVariant, topFrame: CallFrame, script: Script): Boolean {
    val expectedRuntimeMethodInfo = expectedFunction.runtimeMethodInfo as? WipFunction
    val currentFunctionLocation = (topFrame as WipCallFrame).functionLocation
    // Without runtime info or a function location, falls back to the base comparison; otherwise
    // the functions match only when the open-paren line, column and script id all agree.
    return if (expectedRuntimeMethodInfo == null || currentFunctionLocation == null) {
      super.compareFunctions(expectedFunction, topFrame, script)
    } else expectedRuntimeMethodInfo.getOpenParenColumn() == currentFunctionLocation.columnNumber &&
           expectedRuntimeMethodInfo.getOpenParenLine() == currentFunctionLocation.lineNumber &&
           expectedRuntimeMethodInfo.getScriptId() == currentFunctionLocation.scriptId()
  }

  protected fun evaluateProcessName(vm: WipVm): Promise<Unit> {
    // Builds "pid|argv joined by commas", e.g. "42|node,app.js", which splits into ["42",
    // "node,app.js"] for computeName; a thrown error, no string or a null name leaves the name
    // unchanged.
    return vm.evaluateContext!!.evaluate("process.pid + \"|\" + process.argv.join(\",\")").then(fun(it: EvaluateResult) {
      if (it.wasThrown) {
        return
      }

      val value = it.value.valueString ?: return
      val name = computeName(value.split('|'))
      if (name != null) vm.presentableName = name
    })
  }

  /**
   * Files are limited to the local file system only when the main VM is a Node VM.
   */
  override val isFilesOnlyInLocalFileSystem get() = mainVm is NodeWipVm

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    super.registerAdditionalActions(leftToolbar, topToolbar, settings)

    // Both go in at FIRST, so the one added second ends up ahead of the other.
    settings.addAction(JavaScriptDebugProcess.WatchLastMethodReturnValueAction(), Constraints.FIRST)
    settings.addAction(JavaScriptDebugProcess.ShowGettersAndSettersAction(), Constraints.FIRST)
  }

  /**
   * Before breakpoints are set, muting is mirrored, and blackboxing is sent when library code is
   * to be skipped. After the base work, a first-statement pause is requested if the run
   * configuration asks, or the registry does for other profiles.
   */
  override fun beforeInitBreakpoints(vm: Vm) {
    (vm as WipVm).commandProcessor.send(SetSkipAllPauses(session.areBreakpointsMuted()))
    if (JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
      setBlackboxing(vm)
    }
    super.beforeInitBreakpoints(vm)

    val runProfile = session.runProfile
    val breakOnFirstStatement =
      if (runProfile is JavaScriptDebugConfiguration) runProfile.isUseFirstLineBreakpoints
      else Registry.`is`("js.debugger.break.on.first.statement")
    if (breakOnFirstStatement) {
      if (vm is NodeWipVm) {
        // Node VMs get a first-line breakpoint on any script, pattern ".*"; other VMs use the
        // protocol's break on first statement.
        lineBreakpointManager.setAnyFirstLineBreakpoint(vm, ".*")
      }
      else {
        (vm as WipVm).breakpointManager.setBreakOnFirstStatement()
      }
    }
  }

  override fun enableBlackboxing(state: Boolean, vm: Vm) {
    // Acts only when the requested state differs from the current one or new ranges are pending:
    // with state true, disableDoNotStepIntoLibraries false and no pending update, nothing is sent.
    if (state != !disableDoNotStepIntoLibraries || patternsUpdateNeeded) {
      // Turning off, or having the setting off, clears; otherwise patterns and ranges are sent.
      if (!state || !JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
        clearBlackboxing(vm as WipVm)
      }
      else {
        setBlackboxing(vm as WipVm)
      }
    }

    super.enableBlackboxing(state, vm)
  }

  private fun clearBlackboxing(vm: WipVm) {
    vm.commandProcessor.send(SetBlackboxPatterns(emptyList<String>()))
    for (scriptRange in blackBoxedScripts) {
      // Positions come in pairs that bound blackboxed intervals; one position past any real code
      // leaves the script unblackboxed while its computed ranges stay stored for a later
      // setBlackboxing.
      vm.commandProcessor.send(SetBlackboxedRanges(scriptRange.scriptId, listOf(ScriptPosition(Int.MAX_VALUE, Int.MAX_VALUE))))
    }
    patternsUpdateNeeded = false
  }

  private fun setBlackboxing(vm: WipVm) {
    // Library patterns and user step filters turned into regexes go out as one list.
    val patterns = libraryPatterns.map(Any::toString).toMutableList()
    val customStepFilters = JavaScriptDebuggerSettings.getInstance().enabledSteppingFilters.map(PatternUtil::convertToRegex).toList()
    patterns.addAll(customStepFilters)
    vm.commandProcessor.send(SetBlackboxPatterns(patterns))
    for (scriptRanges in blackBoxedScripts) {
      vm.commandProcessor.send(SetBlackboxedRanges(scriptRanges.scriptId, scriptRanges.ranges.map { ScriptPosition(it.first, it.second) }))
    }
    patternsUpdateNeeded = false
  }

  override fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url?, setPromises: MutableList<Promise<*>>?) {
    super.sourceMapFound(vm, map, script, scriptUrl, setPromises)

    // Uses the given script, else looks one up by URL, so scriptUrl must be non-null when script
    // is null; scripts that are not WipScript are ignored.
    val wipScript = ((script ?: vm.scriptManager.findScriptByUrl(scriptUrl!!)) as? WipScript) ?: return
    // A script whose own URL matches is already covered by the pattern list, so no ranges are
    // computed for it.
    if (needsBlackboxing(wipScript.url)) {
      return
    }

    val scriptRanges = JavaScriptDebugProcess.ScriptRanges(wipScript.id)
    var currentRegionBlackboxed = false
    // The !! requires the map to have at least one generated mapping.
    var currentMapping = map.generatedMappings.getByIndex(0)
    if (currentMapping!!.generatedLine != 0 || currentMapping.generatedColumn != 0) {
      // add ranges for unmapped region [(0, 0) - first mapping)
      scriptRanges.ranges.add(Pair(0, 0))
      currentRegionBlackboxed = true
    }

    // Walks generated mappings one same-source run at a time, adding a position whenever the
    // blackboxed state flips. For example, mappings at (0,0) lib, (3,0) lib, (5,2) app and (9,0)
    // lib give (0,0), (5,2) and (9,0): blackboxed from (0,0) to (5,2) and from (9,0) on.
    while (currentMapping != null) {
      val currentSource = currentMapping.source
      // A mapping with source index -1 is blackboxed.
      val needBlackboxing = currentSource == -1 || needsBlackboxing(map.sources[currentSource])
      if (needBlackboxing != currentRegionBlackboxed) {
        scriptRanges.ranges.add(Pair(currentMapping.generatedLine, currentMapping.generatedColumn))
        currentRegionBlackboxed = !currentRegionBlackboxed
      }

      // skip the following mappings that belong to the same source
      do {
        // Runs that return to a source after another one are checked again, since only consecutive
        // mappings of one source are skipped.
        currentMapping = currentMapping?.nextGenerated
      } while (currentMapping?.source == currentSource)
    }

    // Only scripts with at least one position are stored; the flag makes the next
    // enableBlackboxing resend.
    if (scriptRanges.ranges.isNotEmpty()) {
      blackBoxedScripts.add(scriptRanges)
      patternsUpdateNeeded = true
    }
  }

  /**
   * Library patterns see the decoded URL without parameters, while custom filters get the Url as
   * given; either match makes the result true, and the result is cached per Url instance.
   */
  private fun needsBlackboxing(url: Url): Boolean {
    var result = blackBoxCache.getIfPresent(url)
    if (result != null) {
      return result
    }

    result = libraryPatterns.any { it.matches(url.trimParameters().toDecodedForm()) } ||
             matchesCustomStepFilter(url)
    blackBoxCache.put(url, result)
    return result
  }

  fun setMuteBreakpoints(state: Boolean) {
    // Only VMs that are WipVm get the request; others are skipped.
    for (vm in collectVMs) {
      (vm as? WipVm)?.commandProcessor?.send(SetSkipAllPauses(state))
    }
  }

  override fun isFilePathRegexpCreator() = mainVm is NodeWipVm

  private class ChromeDebugProcessOnStartClosure(private val process: ChromeDebugProcess) : (WipVm) -> Unit {
    override fun invoke(vm: WipVm) = process.onStart(vm)
  }

  private class ChromeDebugProcessNavigatedClosure(private val process: ChromeDebugProcess) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
      process.consolePrinter.clear()
      process.consoleCleared()
    }
  }

  /**
   * Accepts every console message.
   */
  private object ChromeDebugProcessConfigureConsolePrinterClosure : (ConsoleMessage) -> Boolean {
    override fun invoke(message: ConsoleMessage) = true
  }
}

/**
 * Prints the console message built from one event.
 */
private class ChromeDebugProcessAddMessageHandlerClosure<T : Any>(
  private val process: ChromeDebugProcess,
  private val vm: WipVm,
  private val messageData: T,
  private val messageFactory: (T) -> ConsoleMessage,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = process.consolePrinter.print(messageFactory(messageData))
}

private fun <T : Any> addMessageHandler(
  vm: WipVm,
  chromeDebugProcess: ChromeDebugProcess,
  type: EventType<T, ProtocolResponseReader>,
  messageFactory: (T) -> ConsoleMessage,
) {
  // Each event of this type on the VM is turned into a console message and printed before the
  // handler returns, except log entries from a known worker.
  vm.commandProcessor.eventMap.add(type) { messageData ->
    if (!isWorkerMessage(messageData, vm)) {
      runBlocking(block = ChromeDebugProcessAddMessageHandlerClosure(chromeDebugProcess, vm, messageData, messageFactory))
    }
  }
}

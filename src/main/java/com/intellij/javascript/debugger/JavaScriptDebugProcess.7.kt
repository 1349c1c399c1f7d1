package com.intellij.javascript.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.JavaScriptConsolePsiFile
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.io.socketConnection.ConnectionState
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.javascript.debugger.FileUrlMapper
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.WipVm

abstract class JavaScriptDebugProcess<C : VmConnection<*>> : XDebugProcess, MultiVmDebugProcess, Disposable {
  protected val connection: C

  private val childConnections: MutableList<VmConnection<*>> = ArrayList()

  private var patternsUpdateNeeded = false

  private val lineBreakpointManager: JavaScriptLineBreakpointManager
  private val consolePrinter: ConsolePrinter
  private val firstLineBreakpointPatterns: SmartList<String>

  override val collectVMs: List<Vm>
    get() {
      // Keeps only connections whose VM exists and is attached, then expands each WipVm into
      // itself plus its workers. A VM with no worker manager contributes just itself.
      return (listOf(connection) + childConnections).mapNotNull { it.vm }.filter { it.attachStateManager.isAttached }
        .flatMap { vm -> listOf(vm) + (vm as? WipVm)?.workerManager?.workerList.orEmpty() }
    }

  /**
   * The registry flag defaults to true, so first-line breakpoints are set for every pattern unless
   * it is turned off.
   */
  open fun beforeInitBreakpoints(vm: Vm) {
    if (Registry.`is`("js.debugger.chrome.use.any.breakpoint", true)) {
      for (pattern in firstLineBreakpointPatterns) {
        lineBreakpointManager.setAnyFirstLineBreakpoint(vm, pattern)
      }
    }
  }

  fun setConsoleMessagesSupportEnabled(enabled: Boolean) {
    consolePrinter.isEnabled = enabled
  }

  private fun findLineBreakpointsForScript(script: Script): List<XLineBreakpoint<*>> {
    // A script whose URL maps to no file gets no line breakpoints.
    val file = findFile(script.url, false, script) ?: return emptyList()

    val breakpoints = ApplicationManager.getApplication().runReadAction(Computable {
      XDebuggerManager.getInstance(session.project).breakpointManager.allBreakpoints
    })
    // Only line breakpoints whose source position is in the script's file are kept. Breakpoints
    // without a position are dropped.
    return breakpoints.mapNotNull { breakpoint: XBreakpoint<*>? -> breakpoint as? XLineBreakpoint<*> }
      .filter { breakpoint: XLineBreakpoint<*> -> breakpoint.sourcePosition?.file == file }
  }

  private fun updateBreakpointsInFileForScript(vm: Vm, script: Script, hardReset: Boolean) {
    val breakpointsInFile = findLineBreakpointsForScript(script)

    for (breakpoint in breakpointsInFile) {
      val vmBreakpoints = lineBreakpointManager.getVmBreakpoints(vm, breakpoint)
      val locations = vmBreakpoints.map { Location(script, it.line, it.column) }
      // A hard reset rewrites the locations of every breakpoint in the file. Otherwise a
      // breakpoint is added only when no regexp target already matches this script's URL.
      if (hardReset) {
        lineBreakpointManager.updateBreakpointLocations(vm, breakpoint, locations, true)
      }
      else {
        val targetExists = vmBreakpoints.any { vmBreakpoint ->
          val target = vmBreakpoint.target
          target is ScriptRegExpBreakpointTarget && matches(target.toString(), script.url)
        }
        if (!targetExists) {
          // With no source map and no known VM locations, the breakpoint falls back to its own
          // line with column -1.
          if (script.sourceMap == null && script.sourceMapUrl.isNullOrEmpty() && locations.isEmpty()) {
            lineBreakpointManager.setBreakpoint(vm, breakpoint, listOf(Location(script, breakpoint.getLine(), -1)))
          }
          else {
            lineBreakpointManager.setBreakpoint(vm, breakpoint, locations)
          }
        }
      }
    }
  }

  fun getScriptSource(script: Script): Promise<String> {
    val vm = script.vm
    val promise = vm.scriptManager.getSource(script)
    // Breakpoints are refreshed only after the source loads successfully. A failed promise leaves
    // them untouched.
    promise.onSuccess {
      updateBreakpointsInFileForScript(vm, script, false)
    }
    return promise
  }

  fun stepFiltersUpdated() {
    for (vm in collectVMs) {
      // The flag is set only when at least one VM is collected. With none, it keeps its previous
      // value.
      patternsUpdateNeeded = true
      enableBlackboxing(JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode, vm)
    }
  }

  protected open fun compareFunctions(expectedFunction: FunctionStepIntoVariant, topFrame: CallFrame, script: Script): Boolean {
    return ReadAction.compute<Boolean, RuntimeException>(ThrowableComputable {
      val element = expectedFunction.element
      // Any failed check returns false rather than throwing, so a stale element or missing
      // document just means "no match".
      if (!element.isValid()) {
        return@ThrowableComputable false
      }

      val containingFile = element.containingFile
      val expectedFile = containingFile.getVirtualFile()
      if (expectedFile == null) {
        return@ThrowableComputable false
      }
      val document = PsiDocumentManager.getInstance(containingFile.getProject()).getDocument(containingFile)
      // Frame lines are zero-based, so a line equal to lineCount is already past the end and would
      // break getLineStartOffset.
      if (document == null || document.lineCount <= topFrame.line) {
        return@ThrowableComputable false
      }

      // Example: line start offset 120 and column 4 give offset 124.
      val offset = document.getLineStartOffset(topFrame.line) + topFrame.column
      val element1 = containingFile.findElementAt(offset)
      // The nearest enclosing element of the expected type, counting the element at the offset
      // itself, must be the expected element.
      if (element != PsiTreeUtil.getParentOfType(element1, element.javaClass, false)) {
        return@ThrowableComputable false
      }

      val fileForScript = findFile(script)
      return@ThrowableComputable fileForScript != null &&
                                  isScriptFileEquals(
                                    script, fileForScript, expectedFile,
                                    document.getLineNumber(element.node.startOffset))
    })
  }

  override fun dependsOnPlugin(descriptor: IdeaPluginDescriptor): Boolean {
    if (descriptor !is IdeaPluginDescriptorImpl) {
      return false
    }

    val extensions = descriptor.extensions
    // Returns true when the descriptor has a non-empty JavaScriptDebugAware extension list.
    // FileUrlMapper extensions are appended to that list only when both are present.
    if (!extensions.isEmpty()) {
      val debugAware = extensions.get(JavaScriptDebugAware.EP_NAME.name) as? MutableList<Any?>
      val urlMappers = extensions.get(FileUrlMapper.EP_NAME.name) as List<Any?>?
      if (urlMappers != null && debugAware != null) {
        debugAware.addAll(urlMappers)
      }
      if (!debugAware.isNullOrEmpty()) {
        return true
      }
    }
    return super.dependsOnPlugin(descriptor)
  }

  fun findFile(url: Url, findByName: Boolean): VirtualFile? {
    return findFile(url, findByName, null)
  }

  fun findFile(url: Url): VirtualFile? {
    return findFile(url, false, null)
  }

  private fun initConnectionStateListener(state: ConnectionState) {
    handleConnectionStateChanged(state)
  }

  private fun checkCanInitBreakpoints(state: ConnectionState) {
    // Breakpoints are initialised only on CONNECTED. Other states are ignored here.
    if (state.status == ConnectionStatus.CONNECTED) {
      initBreakpoints()
    }
  }

  private fun addChildVm(childConnection: RemoteVmConnection, state: ConnectionState) {
    // Failed, disconnected or detached children are removed, so collectVMs stops reporting them.
    // Other states keep the child.
    if (state.status == ConnectionStatus.CONNECTION_FAILED ||
        state.status == ConnectionStatus.DISCONNECTED ||
        state.status == ConnectionStatus.DETACHED) {
      childConnections.remove(childConnection)
    }
  }

  private fun normalizeMemberName(name: String, it: JavaScriptDebugAware): String {
    return it.normalizeMemberName(name)
  }

  private fun canPerformCommandsForConsole(it: LanguageConsoleView): Boolean {
    return checkCanPerformCommands()
  }

  private fun createConsolePsiFile(
    consoleExecuteActionHandler: JavaScriptDebuggerConsoleExecuteActionHandler,
    file: VirtualFile,
    project: Project,
  ): PsiFile {
    return JavaScriptConsolePsiFile(project, file, consoleExecuteActionHandler)
  }

  private fun canPerformCommandsForConsoleAlt(it: LanguageConsoleView): Boolean {
    return checkCanPerformCommands()
  }

  private inner class MyDebugEventListener(private val clientId: ClientId?) : DebugEventListener {
    override fun errorOccurred(@NlsContexts.NotificationContent errorMessage: String) {
      session.reportError(errorMessage)
    }

    override fun scriptsCleared() {
      sourceTabManager.clear()
    }

    override fun scriptAdded(vm: Vm, script: Script) {
      // The source map lookup runs before the one-line check, so it happens even for scripts that
      // are then skipped.
      val sourceMapData = findSourceMapBeforeAdd(vm, script, script.sourceMapUrl)
      // One-line evaluated scripts get no breakpoints and no source tab.
      if (isEvaluatedOneLineScript(script)) {
        return
      }
      if (sourceMapData != null) {
        // When a source map is found, breakpoint setup is left to sourceMapFound instead of the
        // direct file update.
        sourceMapFound(vm, sourceMapData, script)
      }
      else {
        updateBreakpointsInFileForScript(vm, script, false)
      }
      sourceTabManager.addScript(script)
    }

  }

  private enum class IsMeteorScriptAnswer {
    NOT_A_METEOR_SCRIPT,
    MAYBE_METEOR_CLIENT_SCRIPT,
    METEOR_SERVER_SCRIPT
  }
}

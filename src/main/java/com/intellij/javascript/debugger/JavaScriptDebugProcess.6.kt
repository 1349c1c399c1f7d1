package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleBuilder
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.javascript.debugger.console.ConsoleHtmlPanelProvider
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.ConsolePrinterSettings
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.javascript.debugger.console.WebConsoleHistoryView
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.javascript.debugger.console.WebConsoleViewSettings
import com.intellij.javascript.debugger.console.legacy.EditorConsoleGutterProvider
import com.intellij.javascript.debugger.console.legacy.JSConsoleView
import com.intellij.javascript.debugger.console.legacy.LegacyConsolePrinter
import com.intellij.javascript.debugger.sourcemap.loadFile
import com.intellij.javascript.debugger.sourcemap.looksLikeInternalNodeScript
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.decodeSourceMapSafely
import org.jetbrains.io.LocalFileFinder

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(
  session: XDebugSession,
  private val executionResult: ExecutionResult?,
  private val finder: JSCachingFileFinder
) : XDebugProcess(session), MultiVmDebugProcess, Disposable {
  lateinit var connection: C

  override lateinit var lineBreakpointManager: JavaScriptLineBreakpointManager

  @Volatile
  protected var lastStep: StepAction? = null

  private var globalEvaluator: GlobalEvaluator? = null

  internal lateinit var consoleCoroutineScope: CoroutineScope

  private lateinit var consolePrinter: ConsolePrinter

  lateinit var debuggerViewSupport: JavaScriptDebuggerViewSupport

  private val urlToIsLibraryFile = ConcurrentHashMap<Url, Boolean>()

  open var isFilesOnlyInLocalFileSystem: Boolean = false

  /**
   * Native scripts, scripts under node_modules and internal node scripts are library files;
   * otherwise the project file index decides, and the result is cached per url.
   */
  open fun isLibraryFile(script: Script?, sourceInfo: SourceInfo? = null): Boolean {
    if (script?.type === Script.Type.NATIVE) {
      return true
    }
    // With no sourceInfo, script must be non-null here, or this throws.
    val url = sourceInfo?.url ?: script!!.url
    if (url.path.contains("/node_modules/")) {
      return true
    }
    // Checked after node_modules, so a path containing both "/node_modules/" and ".asar/" still
    // counts as a library.
    if (url.path.contains(".asar/")) {
      return false
    }
    if (url.looksLikeInternalNodeScript()) {
      return true
    }
    // Only the index-based answer is cached; the path rules above are cheap and run on every call.
    val isLibrary = urlToIsLibraryFile.get(url)
    if (isLibrary != null) {
      return isLibrary
    }

    val result = isLibraryFileUsingIndex(script = script, sourceFile = sourceInfo?.file)
    urlToIsLibraryFile.put(url, result)
    return result
  }

  private fun isLibraryFileUsingIndex(script: Script?, sourceFile: VirtualFile?): Boolean {
    val file = sourceFile ?: script?.let { findFile(it) } ?: return false
    // In-memory files have no place in the project index, so they are never treated as libraries.
    if (file is LightVirtualFile) {
      return false
    }

    return ReadAction.compute<Boolean, RuntimeException> {
      try {
        val fileIndex = ProjectRootManager.getInstance(session.getProject()).fileIndex
        // walk up from an excluded file to its nearest non-excluded ancestor
        var current: VirtualFile? = file
        // An excluded file is judged by its nearest ancestor that is not excluded. If every
        // ancestor up to the root is excluded, the file is not a library.
        while (fileIndex.isExcluded(current!!)) {
          current = current.getParent()
          if (current == null) {
            return@compute false
          }
        }
        return@compute fileIndex.isInLibrary(current!!)
      }
      catch (ignored: IndexNotReadyException) {
      }
      return@compute false
    }
  }

  protected fun decodeSourceMap(sourceMapUrl: Url?, sourceMapData: CharSequence?, script: Script): SourceMap? {
    var sourceMapData = sourceMapData
    // Data passed in directly wins. Otherwise the map is read from sourceMapUrl or found next to
    // the script.
    if (sourceMapData == null) {
      if (sourceMapUrl == null) {
        return null
      }
      val file: VirtualFile?
      if (sourceMapUrl.isInLocalFileSystem) {
        file = LocalFileFinder.findFile(sourceMapUrl.path)
      }
      else {
        // For a non-local map url, the map is looked up as a sibling of the script's file with
        // ".map" appended, e.g. app.js gives app.js.map.
        file = findFile(script)?.let { it.parent.findChild(it.name + ".map") }
      }

      if (file == null) {
        LOG.debug("Cannot find source map " + sourceMapUrl)
        return null
      }

      try {
        sourceMapData = file.loadFile()
      }
      catch (e: IOException) {
        // An unreadable map is logged and treated as absent, so the script is debugged without a
        // source map.
        LOG.error(e)
        return null
      }
    }

    // Relative sources resolve against the map url, or against the script url when no map url was
    // given.
    return decodeSourceMap(sourceMapData!!, sourceMapUrl ?: script.url, baseUrlIsFile = true)
  }

  /**
   * baseUrl - base url to resolve sources (if source file specified as relative path)
   */
  fun decodeSourceMap(sourceMapData: CharSequence, baseUrl: Url, baseUrlIsFile: Boolean): SourceMap? =
    decodeSourceMapSafely(
      sourceMapData,
      isFilesOnlyInLocalFileSystem,
      baseUrl,
      baseUrlIsFile,
      finder.delegate.allowSourceMapHeavyProcessing
    )

  override fun createConsole(): ExecutionConsole {
    // Order of preference: the run's own console, then a plain text console on the process, then
    // the interactive language console.
    executionResult?.executionConsole?.let {
      return it
    }
    realProcessHandler?.let {
      val console = TextConsoleBuilderFactory.getInstance().createBuilder(session.getProject()).getConsole()
      console.attachToProcess(it)
      return console
    }

    return createLanguageConsoleView()
  }

  protected open fun configureConsolePrinter(): ConsolePrinterSettings = ConsolePrinterSettings()

  open fun createLanguageConsoleView(): ConsoleView {
    val historyType = "js-debugger-repl"
    val language = JavascriptLanguage.INSTANCE
    // consoleCoroutineScope and consolePrinter are lateinit and must be set before this runs.
    val consoleExecuteActionHandler = JavaScriptDebuggerConsoleExecuteActionHandler(this, consoleCoroutineScope, consolePrinter)

    var consoleView: LanguageConsoleView? = null
    var action: ConsoleExecuteAction? = null
    val project = session.getProject()
    val htmlPanel = ConsoleHtmlPanelProvider.createHtmlPanel(project)
    if (htmlPanel != null) {
      val settings = WebConsoleViewSettings()
      val historyView = WebConsoleHistoryView(session.getProject(), settings, htmlPanel)
      val helper = LanguageConsoleHelper(
        LightVirtualFile(language.displayName + " Console", language, ""),
        consoleExecuteActionHandler,
        session.getProject()
      )

      consoleView = WebConsoleView(consoleCoroutineScope, helper, this, settings, historyView, consolePrinter)
      action = WebConsoleExecuteAction(consoleView, consoleExecuteActionHandler, this, Condition() { isConsoleExecuteEnabled(it) })
    }
    else {
      // Without an HTML panel, the printer must be a LegacyConsolePrinter, otherwise this cast
      // throws.
      val legacyConsolePrinter = consolePrinter as LegacyConsolePrinter
      val helper = LanguageConsoleBuilder.MyHelper(session.getProject(), language.displayName + " Console", language) { sourceFile, project ->
        createConsolePsiFile(consoleExecuteActionHandler, sourceFile, project)
      }

      val gutterContentProvider = EditorConsoleGutterProvider(this, legacyConsolePrinter.lock, isLineRelationshipComputable)
      consoleView = JSConsoleView(legacyConsolePrinter.lock, helper, gutterContentProvider, this)
      action = ConsoleExecuteAction(consoleView, consoleExecuteActionHandler, Condition() { isConsoleHistoryEnabled(it) })
    }

    // Binds the execute shortcut to the console editor only.
    action.registerCustomShortcutSet(action.getShortcutSet(), consoleView.getConsoleEditor().getComponent())
    ConsoleHistoryController(LanguageConsoleBuilder.MyConsoleRootType(historyType), null, consoleView).install()
    return consoleView
  }

  fun getSourceInfo(vm: Vm, scriptId: String?, scriptUrl: String, functionName: String?, line: Int, column: Int): SourceInfo? {
    val scriptManager = vm.scriptManager
    // Lookup by id comes first. The url is the fallback when the id is null, empty or unknown.
    var script = if (scriptId.isNullOrEmpty()) null else scriptManager.findScriptById(scriptId)
    if (script == null) {
      script = scriptManager.findScriptByUrl(scriptUrl)
    }

    return if (script == null) null else getSourceInfo(functionName, script, line, column)
  }

  override fun getEvaluator(): XDebuggerEvaluator? {
    val evaluator = super.getEvaluator()
    // The global evaluator is used only when the base evaluator is null and commands can be sent.
    return if (evaluator == null && checkCanPerformCommands()) getGlobalEvaluator() else evaluator
  }

  fun getGlobalEvaluator(): GlobalEvaluator {
    if (globalEvaluator == null) {
      // Created once on first use. It needs connection and debuggerViewSupport to be initialized.
      globalEvaluator = GlobalEvaluator(debuggerViewSupport, connection)
    }
    return globalEvaluator!!
  }

  suspend fun consoleCleared() {
    globalEvaluator?.clearValues()
  }

  protected fun processBreakpointsHit(context: SuspendContext<*>, script: Script, findSourceMap: ((Script) -> Unit)? = null): SyntheticSuspendBreakpointInfo? {
    for (breakpoint in context.breakpointsHit) {
      // First-line breakpoints never decide the suspend; they only trigger the source map lookup.
      if (lineBreakpointManager.isAnyFirstLineBreakpoint(breakpoint)) {
        processFirstLineBreakpoint(script, findSourceMap)
        continue
      }

      if (lineBreakpointManager.isRunToCursorBreakpoint(breakpoint)) {
        // A run-to-cursor hit returns null, so the stop is not matched to any IDE breakpoint.
        return null
      }
      else {
        val ideBreakpoints = lineBreakpointManager.getIdeBreakpoints(breakpoint)
        if (ideBreakpoints.size == 1) {
          // A single IDE breakpoint set by script id is accepted without checking its file.
          if (breakpoint.target is BreakpointTarget.ScriptId) {
            return SyntheticSuspendBreakpointInfo(ideBreakpoints.first())
          }
        }

        for (ideBreakpoint in ideBreakpoints) {
          if (isActualBreakFile(ideBreakpoint, script)) {
            return SyntheticSuspendBreakpointInfo(ideBreakpoint)
          }
        }
      }
    }

    // Hits that match no IDE breakpoint resume the VM, unless a step is in progress.
    if ((context.breakpointsHit.isNotEmpty() || context.hasUnresolvedBreakpointsHit) && lastStep == null) {
      // breakpoints were hit but none matched an IDE breakpoint, so resume
      resume(context.vm)
      return SyntheticSuspendBreakpointInfo.SKIP
    }
    else {
      return null
    }
  }

  private fun processFirstLineBreakpoint(script: Script, findSourceMap: ((Script) -> Unit)? = null) {
    if (script.sourceMap == null && findSourceMap != null) {
      findSourceMap(script)
    }
  }
}

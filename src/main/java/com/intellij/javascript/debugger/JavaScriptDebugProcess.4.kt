package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.actions.ToggleExceptionBreakpointAction
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.javascript.debugger.scripts.SourceTabManager
import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.ui.XDebugTabLayouter
import java.util.concurrent.ConcurrentMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession) : XDebugProcess(session), MultiVmDebugProcess, Disposable {
  internal val executionResult: ExecutionResult?

  private val urlToFileCache: ConcurrentMap<Url, VirtualFile>

  val sourceTabManager: SourceTabManager

  protected val lineBreakpointManager: JavaScriptLineBreakpointManager

  protected val consolePrinter: ConsolePrinter

  protected var layouter: XDebugTabLayouter? = null

  open var isFilesOnlyInLocalFileSystem: Boolean = false

  val finder: JSCachingFileFinder

  open fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url? = null, setPromises: MutableList<Promise<*>>? = null) {
    // The tab is re-added only for a script that had no source map before this call. If no
    // breakpoints are affected, the early return below also skips the re-add.
    val reAddToSourceTabManager = script != null && script.sourceMap == null
    if (reAddToSourceTabManager) {
      script!!.sourceMap = map
    }

    if (finder.delegate.allowSourceMapHeavyProcessing) {
      for (i in map.sources.indices) {
        val url = map.sources[i]
        // resolve every source of the map, passing its embedded content
        finder.findFile(url, session.project, false, map.getSourceContent(i))
      }
    }

    val breakpoints = lineBreakpointManager.sourceMapFound(vm, map, script, scriptUrl)
    if (breakpoints.isEmpty()) {
      return
    }

    updateBreakpointsLocations(breakpoints, vm, setPromises)

    // Removing and then adding the script makes the tab manager read the source map assigned
    // above.
    if (reAddToSourceTabManager) {
      sourceTabManager.removeScript(script!!)
      sourceTabManager.addScript(script)
    }
  }

  private fun updateBreakpointsLocations(breakpoints: List<JavaScriptLineBreakpointManager.VmBreakpointLocation>, vm: Vm, setPromises: MutableList<Promise<*>>?) {
    if (breakpoints.isEmpty()) {
      return
    }

    val context = vm.suspendContextManager.context
    val frame = context?.topFrame

    var currentBreakpoint: XBreakpoint<*>? = null
    // The breakpoint whose location matches the top frame of the current suspend context is
    // reported as hit rather than set again. Only the first such match counts, and the remaining
    // breakpoints are still updated.
    loop@ for ((breakpoint, locations) in breakpoints) {
      if (currentBreakpoint == null && frame != null) {
        for (location in locations) {
          if (frame.line != location.line || frame.column != location.column) {
            continue
          }

          if (context != null && context.script != null && isActualBreakFile(breakpoint, context.script!!)) {
            currentBreakpoint = breakpoint
            continue@loop
          }
        }
      }

      // The breakpoint's locations are updated when the session is not an XDebugSessionImpl or the
      // breakpoint is active. Disabled breakpoints keep their old locations.
      val isBreakpointInvalidated = ApplicationManager.getApplication().runReadAction(Computable {
        session as? XDebugSessionImpl == null || (session as XDebugSessionImpl).isBreakpointActive(breakpoint)
      })

      if (isBreakpointInvalidated) {
        val bpUpdatedPromises = lineBreakpointManager.updateBreakpointLocations(vm, breakpoint, locations, false)
        setPromises?.add(bpUpdatedPromises)
      }
    }

    if (currentBreakpoint != null) {
      processBreakpointLogExpressionAndSuspend(currentBreakpoint, createSuspendContext(context!!, context.script), context)
    }
  }

  internal fun processBreakpointLogExpressionAndSuspend(breakpoint: XBreakpoint<*>, xSuspendContext: JavaScriptSuspendContext,
                                                        suspendContext: SuspendContext<*>) {
    // Without a log expression, the hit is reported at once. A failed evaluation is still
    // reported, with a null log value, so the hit is not dropped.
    val logExpression = (breakpoint.logExpressionObject?.expression) ?: return breakpointReached(breakpoint, null, xSuspendContext, suspendContext)
    xSuspendContext.evaluateExpression(logExpression)
      .onSuccess(suspendContext) {
        breakpointReached(breakpoint, it, xSuspendContext, suspendContext)
      }
      .onError(suspendContext) {
        LOG.warn("Log expression failed: $logExpression", it)
        breakpointReached(breakpoint, null, xSuspendContext, suspendContext)
      }
  }

  internal fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?,
                                 xSuspendContext: JavaScriptSuspendContext, suspendContext: SuspendContext<*>) {
    // If the session declines to suspend, the VM is resumed.
    if (session.breakpointReached(breakpoint, evaluatedLogExpression, xSuspendContext)) {
      setOverlay(suspendContext)
    }
    else {
      resume(suspendContext.vm)
    }
  }

  open val currentLocationUrl: Url?
    get() = null

  final override fun dispose() {
  }

  fun updateRemoteUrlMappings(mappings: List<RemoteUrlMappingBean>) {
    val finder = finder.delegate
    if (finder is RemoteDebuggingFileFinder && finder.updateRemoteUrlMapping(mappings)) {
      // The cached URL-to-file results depend on the mappings, so they are dropped before all
      // breakpoints are set again. This throws if there is no active or main VM.
      urlToFileCache.clear()

      lineBreakpointManager.updateAllBreakpoints(activeOrMainVm!!)
    }
  }

  override fun sessionInitialized() {
    consolePrinter.start()
    super.sessionInitialized()
  }

  override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {
    // Without a suspend context, the active or main VM is used.
    lineBreakpointManager.runToLocation(position, context?.vm ?: activeOrMainVm!!)
  }

  final override fun createTabLayouter(): XDebugTabLayouter {
    // A layouter set in advance replaces the default one.
    return layouter ?: JSDebugTabLayouter(this)
  }

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    leftToolbar.add(ToggleExceptionBreakpointAction(), Constraints(Anchor.AFTER, "XDebugger.MuteBreakpoints"))

    // Smart Step Into gets its own button only when plain Step Into does not already do it.
    if (!JavaScriptDebuggerSettings.getInstance().isAlwaysDoSmartStepInto) {
      topToolbar.addAction(ActionManager.getInstance().getAction("SmartStepInto"), Constraints(Anchor.BEFORE, "StepInto"))
    }

    executionResult?.actions?.asList()?.let {
      leftToolbar.addAll(it)
    }
  }

  fun getLocationsForBreakpoint(vm: Vm, breakpoint: XLineBreakpoint<*>): List<Location> {
    val position = breakpoint.sourcePosition
    if (position == null) {
      LOG.warn("Unable to set breakpoint with null position: " + breakpoint.fileUrl)
      return emptyList()
    }

    val file = position.file
    val hasSourceMappedLocation = Ref(false)
    val locations = lineBreakpointManager.getActualLocations(breakpoint, vm, null, (file as? VmScriptFile)?.script, hasSourceMappedLocation = hasSourceMappedLocation, forCalculation = true)
    // Source-mapped locations are returned as they are, skipping the Meteor, V8 and fallback
    // handling below.
    if (hasSourceMappedLocation.get()) {
      return locations
    }

    val finder = finder.delegate
    if (!isFilesOnlyInLocalFileSystem && finder is RemoteDebuggingFileFinder) {
      val parentDebuggableFileFinder = finder.parent as? DebuggableFileFinderImpl
      val authority = parentDebuggableFileFinder?.authority
      if (!authority.isNullOrEmpty() && !JsFileUtil.isOnBuiltInWebServerByAuthority(authority)) {
        // Not a "file://" URL and not built-in Web Server, so handle Meteor case
        val isMeteorScript = isMeteorClientScript(file)
        if (isMeteorScript != IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT) {
          if (isMeteorScript == IsMeteorScriptAnswer.MAYBE_METEOR_CLIENT_SCRIPT) {
            lineBreakpointManager.setMeteorAnyClientScriptBreakpointIfNeeded(vm, "https?://${authority}/app/.+\\.js([;?#!].*)?$")
          }
          return emptyList()
        }
      }
    }

    val remoteUrls = this.finder.getRemoteUrls(file)

    // For V8 inspectors, each remote URL of the file also gets a first-line breakpoint matched by
    // a path pattern.
    if (isV8Inspector) {
      for (url in remoteUrls) {
        createFilePathRegExp(url, true, isUrlsCaseSensitive())?.let {
          lineBreakpointManager.setAnyFirstLineBreakpoint(vm, it)
        }
      }
    }

    return when {
      this.finder.delegate.isOnlySourceMappedBreakpoints(file) -> emptyList()
      locations.isEmpty() -> {
        LOG.warn("Empty locations for " + position.file.canonicalPath)
        // With no resolved locations, one location is built from the local file path, with column
        // -1. A null canonical path becomes an empty string.
        listOf(Location(ScriptDebuggerUrls.newLocalFileUrl(position.file.canonicalPath ?: ""), position.line, -1))
      }
      else -> locations
    }
  }

  private fun isMeteorClientScript(file: VirtualFile): IsMeteorScriptAnswer {
    val projectDir = ProjectUtil.guessProjectDir(session.project)
    var dir = file.parent ?: return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
    // The walk starts at the file's parent and moves up. It stops when the next directory is the
    // project dir, so the project dir itself is checked only when it is the file's parent. A null
    // project dir means the walk goes up to the root.
    do {
      if (dir.findChild(".meteor") != null) {
        // A ".meteor" directory named "server" marks a server script. Any other ".meteor" location
        // might be a client script.
        return if (StringUtil.equals(dir.nameSequence, "server")) IsMeteorScriptAnswer.METEOR_SERVER_SCRIPT else IsMeteorScriptAnswer.MAYBE_METEOR_CLIENT_SCRIPT
      }
      dir = dir.parent ?: break
    }
    while (dir != projectDir)
    return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
  }

  // The system property, when set, overrides the file system based default.
  fun isUrlsCaseSensitive(): Boolean {
    // An empty value counts as true. Otherwise only "true", in any case, gives true.
    return System.getProperty("js.debug.url.case.sensitive")?.let {
      it.isEmpty() || it.toBoolean()
    } ?: (SystemInfo.isFileSystemCaseSensitive && !isFilesOnlyInLocalFileSystem)
  }

  @Suppress("SpellCheckingInspection")
  protected open fun getBreakpointFileUrl(ideaUrl: String): Url? {
    return Urls.parseFromIdea(ideaUrl)
  }

  private enum class IsMeteorScriptAnswer {NOT_A_METEOR_SCRIPT, MAYBE_METEOR_CLIENT_SCRIPT, METEOR_SERVER_SCRIPT }

  /**
   * A script without a source map is looked up directly by its URL.
   */
  fun findFile(script: Script): VirtualFile? = findFile(script.url, script.sourceMap == null, script)
}

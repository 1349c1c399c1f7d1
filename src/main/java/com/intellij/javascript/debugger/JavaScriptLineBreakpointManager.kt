/*
 * Places line breakpoints in a JavaScript VM by choosing a target kind for each location: a script
 * id, a script name or a URL regexp. It reuses matching regexp breakpoints instead of adding
 * duplicates, and tracks regexp breakpoints that stop on the first line of any matching script.
 * When a source map arrives, sourceMapFound walks every IDE line breakpoint, maps it to VM
 * locations through getActualLocations and returns those not yet covered by a VM breakpoint with
 * the same target. findTopFirstLineBreakpoints maps a pause back to IDE breakpoints, and
 * doRunToLocation sets temporary breakpoints. The concurrent anyFirstLineBreakpoints list is
 * shared by all these paths.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.javascript.debugger.sourcemap.getRawLocations
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Ref
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointManager
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.BreakpointTarget.ScriptId
import org.jetbrains.debugger.BreakpointTarget.ScriptName
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.PsiVisitors
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.sourcemap.SourceMap
import java.util.concurrent.atomic.AtomicReference

open class JavaScriptLineBreakpointManager(debugProcess: JavaScriptDebugProcess<*>) : JSLineBreakpointManagerBase(debugProcess) {
  // regexp breakpoints set on the first line of any matching script
  private val anyFirstLineBreakpoints = ContainerUtil.createConcurrentList<Breakpoint>()

  /**
   * Membership is by equality in the concurrent list, so a breakpoint counts only between
   * setAnyFirstLineBreakpoint adding it and unregisterAnyFirstLineBreakpoint removing it.
   */
  override fun isAnyFirstLineBreakpoint(breakpoint: Breakpoint) = anyFirstLineBreakpoints.contains(breakpoint)

  // a first-line breakpoint that no IDE breakpoint on the script's first line shares (the VM keeps one breakpoint a place)
  fun isOnlyFirstLineBreakpoint(breakpoint: Breakpoint) = isAnyFirstLineBreakpoint(breakpoint) && getIdeBreakpoints(breakpoint).isEmpty()

  override fun unregisterAnyFirstLineBreakpoint(breakpoint: Breakpoint) {
    anyFirstLineBreakpoints.remove(breakpoint)
  }

  fun setAnyFirstLineBreakpoint(vm: Vm, regExp: String, condition: String? = null) {
    val breakpointManager = vm.breakpointManager
    LOG.assertTrue(breakpointManager.regExpBreakpointSupported)
    val setBreakpointResult = breakpointManager.setBreakpoint(ScriptRegExpBreakpointTarget(regExp), 0, url = null, condition = condition)
    if (setBreakpointResult is BreakpointManager.BreakpointCreated) {
      anyFirstLineBreakpoints.add(setBreakpointResult.breakpoint)
    }
  }

  fun setMeteorAnyClientScriptBreakpointIfNeeded(vm: Vm, regExp: String) {
    // Compares the string form of each tracked target with regExp, so repeated calls with the same
    // regExp add at most one breakpoint while the earlier one is still tracked.
    for (breakpoint in anyFirstLineBreakpoints) {
      val target = breakpoint.target as ScriptRegExpBreakpointTarget
      if (target.toString() == regExp) {
        return
      }
    }
    setAnyFirstLineBreakpoint(vm, regExp)
  }

  private fun isUseScriptIdTarget(location: Location): Boolean {
    if (location.url.scheme == "vm" || location.url.scheme == "webpack-internal") {
      return true
    }

    val path = location.url.path
    if (path.contains("\\expo\\")) {
      return true
    }

    if (debugProcess.scriptsCanBeReloaded) {
      return false
    }

    if (debugProcess.isFilesOnlyInLocalFileSystem) {
      return true
    }

    if (anyFirstLineBreakpoints.isNotEmpty()) {
      // the script url is matched against the regexps of the first line breakpoints
      val scriptUrl = location.url.toExternalForm()
      for (breakpoint in anyFirstLineBreakpoints) {
        if (breakpoint.target is ScriptRegExpBreakpointTarget) {
          if (match(breakpoint.target.toString(), scriptUrl)) {
            return true
          }
        }
      }
    }
    return false
  }

  /**
   * Decision order for a non-temporary location with a script: an id when isUseScriptIdTarget says
   * so, otherwise a name when the script url is non-empty. A temporary location with a script
   * always gets an id. Only locations without a usable script reach the regexp and fallback
   * branches.
   */
  override fun createTarget(breakpoint: XLineBreakpoint<*>?,
                            breakpointManager: BreakpointManager,
                            location: Location,
                            isTemporary: Boolean): BreakpointTarget {
    val script = location.script
    if (!isTemporary && script != null) {
      if (isUseScriptIdTarget(location)) {
        return ScriptId(script)
      }
      else {
        val s = script.url.toExternalForm()
        // A script with an empty url falls through to the regexp and fallback branches below.
        if (!s.isEmpty()) {
          return ScriptName(script)
        }
      }
    }

    if (isTemporary && script != null) {
      return ScriptId(script)
    }

    if (breakpointManager.regExpBreakpointSupported) {
      val authority = location.url.authority
      if (location.url.isInLocalFileSystem || !(authority == null || authority.isEmpty())) {
        return ScriptRegExpBreakpointTarget(createNameRegExp(location))
      }
    }

    if (script == null) {
      return ScriptName(location.url.toDecodedForm())
    }
    return ScriptId(script)
  }

  override fun checkDuplicates(newTarget: BreakpointTarget, location: Location, breakpointManager: BreakpointManager): Breakpoint? {
    // for a regexp target, search only among existing regexp breakpoints
    if (location.script != null && newTarget is ScriptRegExpBreakpointTarget) {
      // If no enabled regexp breakpoint matches, the base class check still runs, so both
      // duplicate searches apply to regexp targets.
      return findExisting(breakpointManager, location, newTarget) ?: super.checkDuplicates(newTarget, location, breakpointManager)
    }
    else {
      return super.checkDuplicates(newTarget, location, breakpointManager)
    }
  }

  private fun findExisting(breakpointManager: BreakpointManager, location: Location, newTarget: ScriptRegExpBreakpointTarget): Breakpoint? {
    for (existingBreakpoint in breakpointManager.breakpoints) {
      val target = existingBreakpoint.target
      // Skips first-line breakpoints so a regular line breakpoint never merges into one. A column
      // of -1 on the existing breakpoint matches any column. The targets match when the new regexp
      // string ends with the existing one's string form.
      if (target is ScriptRegExpBreakpointTarget &&
          !isAnyFirstLineBreakpoint(existingBreakpoint) &&
          existingBreakpoint.enabled &&
          existingBreakpoint.line == location.line &&
          (existingBreakpoint.column == -1 || existingBreakpoint.column == location.column) &&
          newTarget.toString().endsWith(target.toString())) {
        return existingBreakpoint
      }
    }
    return null
  }

  /**
   * A file-path regexp is used only when the process is local-only and this location is a local
   * file; a null result from createFilePathRegExp falls back to the URL regexp.
   */
  private fun createNameRegExp(location: Location): String {
    val useCaseSensitiveUrl = debugProcess.isUrlsCaseSensitive()

    if (debugProcess.isFilesOnlyInLocalFileSystem && location.url.isInLocalFileSystem) {
      val filePathRegExp = debugProcess.createFilePathRegExp(location.url, false, useCaseSensitiveUrl)
      if (filePathRegExp != null) {
        return filePathRegExp
      }
    }
    return createUrlRegExp(location, useCaseSensitiveUrl)
  }

  /**
   * Returns one entry per IDE line breakpoint that still needs VM breakpoints for this source map
   * and script, each with its not-yet-set locations; the list is empty when none do.
   */
  fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url?): List<VmBreakpointLocation> {
    // a script inside node_modules only gets breakpoints located inside node_modules
    val isScriptInNodeModules = debugProcess.isFilesOnlyInLocalFileSystem &&
                                script != null &&
                                script.url.path.contains("/node_modules/")
    // Allocated only on the first hit, so the common no-match case returns the shared emptyList().
    var sourceMapFound: MutableList<VmBreakpointLocation>? = null
    // The IDE breakpoint model is read inside a read action, as the platform requires for such
    // reads from a non-dispatch thread.
    for (breakpoint in ApplicationManager.getApplication().runReadAction(Computable {
      XDebuggerManager.getInstance(debugProcess.session.project).breakpointManager.allBreakpoints
    })) {
      if (breakpoint !is XLineBreakpoint<*>) {
        continue
      }

      val breakpointLocation = breakpoint.sourcePosition ?: continue
      if (isScriptInNodeModules && !breakpointLocation.file.path.contains("/node_modules/")) {
        continue
      }

      // getActualLocations sets this flag to true once any position of the breakpoint produces raw
      // locations through mapping.
      val sourceMappedLocationFound = Ref.create(false)
      val actualLocations = getActualLocations(breakpoint, vm, map, script, scriptUrl, sourceMappedLocationFound)
        .filter { actualLocation ->
          val newTarget = createTarget(breakpoint, vm.breakpointManager, actualLocation, false)
          // Drops locations whose computed target is already set in the VM, so a second source-map
          // event for the same script adds nothing new.
          vm.breakpointManager.breakpoints.none { it.target == newTarget }
        }
      if (actualLocations.isNotEmpty()) {
        // An entry is added when mapping produced locations, or when the IDE breakpoint has no VM
        // breakpoint yet.
        if (sourceMappedLocationFound.get() || getVmBreakpoints(vm, breakpoint).isEmpty()) {
          if (sourceMapFound == null) {
            sourceMapFound = SmartList()
          }
          sourceMapFound.add(VmBreakpointLocation(breakpoint, actualLocations))
        }
      }
    }
    return sourceMapFound ?: emptyList()
  }

  /**
   * Pairs an IDE breakpoint with the VM locations it should be set at; data class equality
   * compares both fields.
   */
  data class VmBreakpointLocation(val breakpoint: XLineBreakpoint<*>, val actualLocations: List<Location>)

  fun getActualLocations(breakpoint: XLineBreakpoint<*>,
                         vm: Vm,
                         map: SourceMap? = null,
                         script: Script? = null,
                         scriptUrl: Url? = null,
                         outSourceMappedLocationFound: Ref<Boolean>? = null,
                         keepEmptySourceMappedLocation: Boolean = false): List<Location> {
    /**
     * Each source position on the breakpoint's line yields zero or more VM locations, and flatMap
     * joins them in position order.
     */
    return getPositionsInLine(breakpoint, debugProcess.session.project).flatMap { info ->
      var rawLocations = getRawLocations(debugProcess,
                                         vm,
                                         info.file,
                                         info.line,
                                         map,
                                         script,
                                         scriptUrl,
                                         info.column)
      // With no column and several candidates, the locations are narrowed to the line's first
      // variable column; if that narrowing finds nothing, the wider list is kept.
      if (rawLocations.size > 1 && info.column == -1) {
        rawLocations = findRawLocationsFromExactPosition(info, vm, map, script, scriptUrl).takeIf { locations -> !locations.isEmpty() } ?: rawLocations
      }

      if (outSourceMappedLocationFound != null && !rawLocations.isEmpty()) {
        outSourceMappedLocationFound.set(true)
      }
      // With keepEmptySourceMappedLocation set and nothing mapped, the unmapped position is
      // returned as-is. The fallback order is the original url, then the VM script of a
      // VmScriptFile, then one location per remote url of the file.
      if (keepEmptySourceMappedLocation && rawLocations.isEmpty()) {
        val originalUrl = info.url
        val file = info.file
        if (originalUrl != null) {
          listOf(Location(originalUrl, info.line, info.column))
        }
        else if (file is VmScriptFile) {
          listOf(Location(file.script, info.line, info.column))
        }
        else {
          debugProcess.finder.getRemoteUrls(file).map{remoteUrl -> Location(remoteUrl, info.line, info.column)}
        }
      }
      else {
        rawLocations
      }
    }
  }

  private fun findRawLocationsFromExactPosition(position: SourceInfo,
                                                vm: Vm,
                                                map: SourceMap?,
                                                script: Script?,
                                                scriptUrl: Url?): List<Location> {
    // The result starts at -1 and stays -1 unless FirstVariableColumnVisitor sets a column. Both
    // -1 and null lead to an empty list.
    val firstVarColumn = computeInNBRA {
      val result = AtomicReference<Int?>(-1)
      PsiVisitors.visit(position, debugProcess.session.project, null,
                        FirstVariableColumnVisitor(result))
      result.get()
    }
    return if (firstVarColumn != null && firstVarColumn != -1) getRawLocations(debugProcess,
                                                                               vm,
                                                                               position.file,
                                                                               position.line,
                                                                               map,
                                                                               script,
                                                                               scriptUrl,
                                                                               firstVarColumn) else emptyList()
  }

  fun findTopFirstLineBreakpoints(context: SuspendContext<*>, scriptName: String): List<XLineBreakpoint<*>> {
    val topFrame = context.topFrame
    val breakLine = topFrame?.line ?: 0
    val breakpoints = context.vm.breakpointManager.breakpoints
    for (breakpoint in breakpoints) {
      // First-line regexp breakpoints are skipped, so only real IDE breakpoints are reported.
      if (isAnyFirstLineBreakpoint(breakpoint)) {
        continue
      }

      if (!breakpoint.enabled || (breakpoint.line != 0 && breakpoint.line != breakLine)) {
        continue
      }

      val target = breakpoint.target
      if (target is ScriptRegExpBreakpointTarget) {
        if (match(target.toString(), scriptName)) {
          return vmToIdeBreakpoints[breakpoint] ?: emptyList()
        }
      }
      else if (target is ScriptName) {
        if (scriptName == target.toString()) {
          return vmToIdeBreakpoints[breakpoint] ?: emptyList()
        }
      }
      else if (target is ScriptId) {
        val script = target.script
        // Parameters are trimmed from the script url, and both the external and decoded forms are
        // tried, so an encoded or plain script name can match.
        if (scriptName == script.url.trimParameters().toExternalForm() || scriptName == script.url.trimParameters().toDecodedForm()) {
          return vmToIdeBreakpoints[breakpoint] ?: emptyList()
        }
      }
    }
    return emptyList()
  }

  /**
   * Sets temporary breakpoints for run-to-cursor and returns the created or reused VM breakpoints.
   * When nothing maps and the file only takes source-mapped breakpoints, an error is reported and
   * no breakpoint is set.
   */
  override fun doRunToLocation(position: XSourcePosition, vm: Vm): List<Breakpoint?> {
    val rawLocations = getRawLocations(debugProcess, vm, position)
    if (rawLocations.isEmpty() && debugProcess.finder.delegate.isOnlySourceMappedBreakpoints(position.file)) {
      val message = JSDebuggerBundle.message("javascript.debugger.notification.error.cannot.run.to.location", position)
      debugProcess.session.reportError(message)
      LOG.warn(message)
      return emptyList()
    }

    // Only created and already-existing results are expected here; any other result throws
    // AssertionError.
    val resultToBreakpoint: (BreakpointManager.SetBreakpointResult) -> Breakpoint? = { result ->
      when (result) {
        is BreakpointManager.BreakpointCreated -> result.breakpoint
        is BreakpointManager.BreakpointExist -> result.existingBreakpoint
        else -> throw AssertionError(result.javaClass)
      }
    }

    return if (rawLocations.isEmpty()) {
      // Unmapped positions go to the first remote url of the file, and first() throws if the file
      // has none. The column is -1 unless the position is a SourceInfo.
      listOfNotNull(resultToBreakpoint(doSetBreakpoint(vm, null, Location(debugProcess.finder.getRemoteUrls(position.file).first(),
                                                                          position.line,
                                                                          (position as? SourceInfo)?.column ?: -1),
                                                       true)))
    }
    else {
      rawLocations.map { doSetBreakpoint(vm, null, it, true) }.map(resultToBreakpoint)
    }
  }
}

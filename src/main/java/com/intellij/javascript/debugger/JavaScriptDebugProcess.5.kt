package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.javascript.debugger.scripts.createVmFile
import com.intellij.javascript.debugger.scripts.findRemoteFile
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.javascript.debugger.sourcemap.canonicalizeUrl
import com.intellij.javascript.debugger.sourcemap.findMapping
import com.intellij.javascript.debugger.sourcemap.findSourceMap
import com.intellij.javascript.debugger.sourcemap.getRawLocations
import com.intellij.javascript.debugger.sourcemap.loadFromDataUri
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile
import com.intellij.openapi.vfs.impl.http.RemoteFileState
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.URLUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession) :
  XDebugProcess(session), MultiVmDebugProcess, Disposable {
  @Volatile
  private var disableDoNotStepIntoLibraries: Boolean = false
  
  
  
  private lateinit var urlToFileCache: ConcurrentMap<Url, VirtualFile>
  private lateinit var debuggerViewSupport: JavaScriptDebuggerViewSupport
  private lateinit var preloadedSourceMaps: PreloadedSourceMapList
  private var isFilesOnlyInLocalFileSystem = false
  private lateinit var debugEventListener: DebugEventListener
  
  private lateinit var suspendContextView: AtomicReference<JavaScriptSuspendContext?>
  private lateinit var finder: JSCachingFileFinder

  fun getSourceInfo(rawFunctionName: String?, script: Script, line: Int, column: Int): SourceInfo? {
    val sourceMap = script.sourceMap
    if (sourceMap == null) {
      val sourceFile = findFileOrCreateVm(script)
      return sourceFile?.let { createSourceInfo(null, rawFunctionName, it, line, column, script.url) }
    }

    val mapping = sourceMap.findMapping(line, column)
    val sourceUrl = mapping?.let { sourceMap.sourceResolver.getSource(it) }
    if (sourceUrl == null) {
      val sourceFile = findFileOrCreateVm(script)
      return sourceFile?.let { createSourceInfo(null, rawFunctionName, it, line, column, script.url) }
    }

    // source map can contains not only http/https file url or jar or localhost file, but also relative
    var file = finder.findFile(sourceUrl, session.project, true, sourceMap.getSourceContent(mapping))
    // Cleared when the file is found by a relative path next to the script, so the SourceInfo then
    // carries no URL.
    var urlForCreateFileByContent: Url? = sourceUrl
    if (file == null) {
      if (!sourceUrl.isInLocalFileSystem) {
        val sourcePath = sourceMap.getRawSource(mapping)
        // Only raw sources starting with '.' (for example "./util.js") are resolved against the
        // directory of the script's own file.
        if (sourcePath != null && sourcePath.firstOrNull() == '.') {
          file = findFile(script)?.parent?.findFileByRelativePath(sourcePath)
          urlForCreateFileByContent = null
        }
      }
      if (file == null) {
        val content = sourceMap.getSourceContent(mapping)
        if (content == null) {
          LOG.warn("Cannot find source file $sourceUrl, script ${script.url}")
          // With no inline content the position stays in the generated script, so the raw line and
          // column are reported instead of the mapped ones.
          return findRemoteFile(script, script.url)?.let { file ->
            createSourceInfo(null, rawFunctionName, file, line, column, script.url)
          }
        }
        else {
          urlForCreateFileByContent = sourceUrl
          // The content embedded in the source map becomes a VM file, so an unresolved source can
          // still be shown.
          file = createVmFile(sourceUrl, script, content, mapping.source)
        }
      }
    }

    return createSourceInfo(mapping.name, rawFunctionName, file, mapping.sourceLine, mapping.sourceColumn, urlForCreateFileByContent)
  }

  fun findFileOrCreateVm(script: Script) = findFile(script) ?: findRemoteFile(script, script.url)

  private fun createSourceInfo(
    sourceFunctionName: String?,
    rawFunctionName: String?,
    file: VirtualFile,
    sourceLine: Int,
    sourceColumn: Int,
    url: Url?,
  ): SourceInfo {
    // A remote file whose download failed is refreshed asynchronously and without recursion; this
    // SourceInfo is still built with the file as it is.
    if (file is HttpVirtualFile) {
      if (file.fileInfo?.state == RemoteFileState.ERROR_OCCURRED) {
        file.refresh(true, false)
      }
    }

    var line = sourceLine
    if (file is VmScriptFile) {
      // lines of a VM script file are relative to the start line of its script
      line -= file.script.line
    }

    // A mapped name from the source map takes precedence over the runtime function name.
    return SourceInfo(file, line, sourceColumn, 0, sourceFunctionName ?: rawFunctionName?.let { normalizeMemberName(it) }, url)
  }

  fun normalizeMemberName(name: String): String {
    // The first extension that returns a non-null name wins; otherwise "(anonymous function)"
    // becomes an empty name.
    return JavaScriptDebugAware.EP_NAME.extensionList.asSequence()
      .map { it.beforeNormalizeMemberName(name) }
      .firstOrNull { it != null } ?: if ("(anonymous function)" == name) "" else normalizeMemberNameIfNotProcessedByDebugAware(name)
  }

  protected open fun normalizeMemberNameIfNotProcessedByDebugAware(name: String): String {
    return name
  }

  // falls back to the virtual file manager when the URL cannot be resolved by this process
  fun findFileOrAny(url: Url): VirtualFile? {
    var file = findFile(url)
    if (file == null) {
      file = VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm())
    }
    return file
  }

  protected fun initChildConnection(childConnection: VmConnection<*>) {
    childConnection.addDebugListener(debugEventListener)
  }

  /**
   * @param topFrameSourceInfo to set with proper source info,
   * taking into account that the new context's script may differ from current paused script
   * */
  protected open fun createSuspendContext(
    context: SuspendContext<*>,
    script: Script?,
    topFrameSourceInfo: SourceInfo? = null,
  ): JavaScriptSuspendContext {
    // Only the first suspend context is kept; later pauses, for example from child VMs, are added
    // to it as inactive threads.
    val activeContext = suspendContextView.get()
    if (activeContext != null) {
      val stackView = ExecutionStackView(context, debuggerViewSupport, script, topFrameSourceInfo, context.vm.presentableName, false)
      activeContext.pauseInactiveThread(stackView)
      return activeContext
    }
    else {
      val executionStackView = ExecutionStackView(context, debuggerViewSupport, script, topFrameSourceInfo, context.vm.presentableName)
      val result = JavaScriptSuspendContext(this, executionStackView, context.vm)
      suspendContextView.set(result)
      return result
    }
  }

  protected open fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? {
    // Blob and javascript: URLs are skipped, so such scripts keep no source map.
    if (sourceMapUrl.isNullOrEmpty() ||
        sourceMapUrl.startsWith("blob:") ||
        sourceMapUrl.startsWith("javascript:")) {
      return null
    }

    // A data URI is decoded inline; any other URL is first resolved against the script URL.
    val sourceMap = if (URLUtil.isDataUri(sourceMapUrl)) {
      decodeSourceMap(null, loadFromDataUri(sourceMapUrl, script.url), script)
    }
    else {
      val parsedUrl = canonicalizeUrl(sourceMapUrl, script.url)
      findSourceMap(parsedUrl, this)
    }
    if (sourceMap != null) {
      script.sourceMap = sourceMap
      // The map is registered under the script URL so later lookups can reuse it without loading
      // it again.
      preloadedSourceMaps.add(script.url, sourceMap, script.url)
    }
    return sourceMap
  }

  private fun isSameSourceLine(vm: Vm, location1: CallFrame?, location2: CallFrame?): Boolean {
    if (location1 == null || location2 == null) {
      return false
    }

    val scriptManager = vm.scriptManager
    val script1 = scriptManager.getScript(location1) ?: return false
    val script2 = scriptManager.getScript(location2) ?: return false
    // Different script objects still count as one location when they resolve to the same file,
    // directly or through canonical files.
    if (script1 !== script2) {
      val file1 = findFile(script1) ?: return false
      val file2 = findFile(script2) ?: return false
      if (file1 != file2 && file1.canonicalFile != file2.canonicalFile) {
        return false
      }
    }

    val rawLine1 = location1.line
    val rawLine2 = location2.line
    // With a source map, two raw positions that map to the same source line count as the same
    // line.
    val sourceMap = script1.sourceMap ?: return rawLine1 == rawLine2
    return sourceMap.getSourceLineByRawLocation(rawLine1, location1.column) ==
           sourceMap.getSourceLineByRawLocation(rawLine2, location2.column)
  }

  private fun isSteppingAllowed(script: Script, sourceInfo: SourceInfo?): Boolean {
    val url = script.url
    if (matchesCustomStepFilter(url)) {
      return false
    }

    // A matching custom filter blocks stepping even when library checks are disabled.
    return disableDoNotStepIntoLibraries || checkLibraryStepCondition(script, sourceInfo)
  }

  protected fun matchesCustomStepFilter(url: Url): Boolean {
    // Scripts with the "vm" scheme are never matched by custom stepping filters.
    if ("vm" != url.scheme) {
      val customSteppingFilters = JavaScriptDebuggerSettings.getInstance().computedSteppingFilters
      if (customSteppingFilters.isNotEmpty()) {
        // Query parameters are dropped and the URL decoded before matching, so cache-busting
        // parameters do not defeat a filter.
        val urlAsString = url.trimParameters().toDecodedForm()
        for (filter in customSteppingFilters) {
          if (filter.acceptsCharSequence(urlAsString)) {
            return true
          }
        }
      }
    }
    return false
  }

  private fun checkLibraryStepCondition(script: Script, sourceInfo: SourceInfo?): Boolean {
    return !JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode ||
           !isLibraryFile(script, sourceInfo)
  }

  protected fun isActualBreakFile(breakpoint: XBreakpoint<*>, script: Script): Boolean {
    // A breakpoint without a source position is treated as matching any script.
    val breakpointPosition = breakpoint.sourcePosition ?: return true
    val ideBreakpointFile = breakpointPosition.file
    if (ideBreakpointFile.isInLocalFileSystem) {
      val sourceMap = script.sourceMap
      // A missing source map counts as index -1, meaning not found.
      if ((sourceMap?.findSourceIndex(ideBreakpointFile, isFilesOnlyInLocalFileSystem()) ?: -1) >= 0) {
        return true
      }

      if (sourceMap != null) {
        for (source in sourceMap.sources) {
          // A source path like "/./src/app.js" has its "/./" prefix stripped and matches an IDE
          // file ending in "src/app.js".
          if (hasWebpackScheme(source) && source.path.startsWith("/./") &&
              ideBreakpointFile.path.endsWith(source.path.substring(3))) {
            return true
          }
        }
      }
    }

    val file = findFile(script)
    // A script whose file cannot be resolved is treated as matching.
    return if (file == null) true else isScriptFileEquals(script, file, ideBreakpointFile, breakpointPosition.line)
  }

  private fun isScriptFileEquals(script: Script, fileForScript: VirtualFile, expectedFile: VirtualFile, expectedLine: Int): Boolean {
    if (fileForScript == expectedFile) {
      return true
    }

    val scriptUrl = script.url
    if (fileForScript == expectedFile.canonicalFile || expectedFile == fileForScript.canonicalFile) {
      // The match is cached so later lookups of this script URL resolve straight to the
      // breakpoint's file.
      urlToFileCache.put(scriptUrl, expectedFile)
      return true
    }

    val expectedIdeUrls = finder.getRemoteUrls(expectedFile)
    if (Urls.equalsIgnoreParameters(scriptUrl, expectedIdeUrls, expectedFile.isCaseSensitive)) {
      return true
    }

    // Last resort: any raw location of the expected line whose URL equals the script URL.
    for (location in getRawLocations(null, expectedFile, expectedLine)) {
      if (Urls.equals(location.url, scriptUrl, expectedFile.isCaseSensitive, true)) {
        return true
      }
    }
    return false
  }

}

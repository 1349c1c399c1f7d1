package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.debugger.breakpoints.JSLineBreakpointHandler
import com.intellij.javascript.debugger.breakpoints.JSSourceMapOnlyBreakpointHandler
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.javascript.debugger.sourcemap.SourceMapCollector
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtilRt
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import java.io.OutputStream
import java.nio.file.Paths
import java.util.ArrayList
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.event.HyperlinkListener
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.concurrency.thenAsyncAccept
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.RejectErrorReporter
import org.jetbrains.debugger.ScriptDebuggerBundle
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.connection.VmConnection

internal val LOG = logger<JavaScriptDebugProcess<*>>()

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(
  session: XDebugSession
) : XDebugProcess(session), MultiVmDebugProcess, Disposable {
  private val connection: C

  private val executionResult: ExecutionResult?

  @Volatile
  private var lastStep: StepAction? = null
  @Volatile
  private var lastCallFrame: CallFrame? = null

  @Volatile
  private var disableDoNotStepIntoLibraries = false

  private val urlToFileCache: ConcurrentMap<Url, VirtualFile> = ContainerUtil.newConcurrentMap<Url, VirtualFile>()
  private val connectedListenerAdded: AtomicBoolean
  private val breakpointsInitiated: AtomicBoolean
  private val childConnections: MutableList<VmConnection<*>>
  private val exceptionBreakpointHandler: ChromeExceptionBreakpointHandler

  private val lineBreakpointManager: JavaScriptLineBreakpointManager
  private val preloadedSourceMaps: PreloadedSourceMapList
  private var isFilesOnlyInLocalFileSystem: Boolean = false
  private val firstLineBreakpointPatterns: SmartList<String>
  private val finder: JSCachingFileFinder

  open fun resume(vm: Vm) {
    continueVm(vm, StepAction.CONTINUE)
  }

  // Returns null when asked to continue a VM that is not paused. The URL-to-file cache is cleared
  // on every continue but kept across steps.
  protected open fun continueVm(vm: Vm, stepAction: StepAction): Promise<*>? {
    val suspendContextManager = vm.suspendContextManager
    if (stepAction == StepAction.CONTINUE) {
      if (suspendContextManager.context == null) {
        return null
      }
      lastStep = null
      lastCallFrame = null
      urlToFileCache.clear()
      enableBlackboxing(true, vm)
    }
    else {
      lastStep = stepAction
    }
    return suspendContextManager.continueVm(stepAction)
  }

  protected open fun enableBlackboxing(state: Boolean, vm: Vm) {
    disableDoNotStepIntoLibraries = !state
  }

  protected fun setOverlay(context: SuspendContext<*>) {
    val vm = mainVm
    if (context.vm == vm) {
      vm.suspendContextManager.setOverlayMessage(ScriptDebuggerBundle.message("notification.content.paused.in.debugger"))
    }
  }

  // Throws if there is no active or main VM; a failed suspend is reported to the session rather
  // than thrown.
  final override fun startPausing() {
    val activeOrMainVm = activeOrMainVm!!
    val promise = activeOrMainVm.suspendContextManager.suspend()
    promise.onError(RejectErrorReporter(session, ScriptDebuggerBundle.message("notification.content.cannot.pause")))
  }

  final override fun getCurrentStateMessage(): String = connection.state.message

  final override fun getCurrentStateHyperlinkListener(): HyperlinkListener? = connection.state.messageLinkListener

  override fun doGetProcessHandler(): ProcessHandler {
    executionResult?.let { result ->
      result.processHandler?.let { return it }
    }
    // Fallback when the execution result has no process handler. Stopping terminates rather than
    // detaches, always with exit code 0, and there is no input stream.
    return object : ProcessHandler() {
      override fun detachProcessImpl() {
        notifyProcessDetached()
      }

      override fun destroyProcessImpl() {
        notifyProcessTerminated(0)
      }

      override fun detachIsDefault(): Boolean {
        return false
      }

      override fun getProcessInput(): OutputStream? {
        return null
      }
    }
  }

  fun saveResolvedFile(url: Url, file: VirtualFile) {
    // The first file resolved for a URL wins; later resolutions of the same URL are ignored.
    urlToFileCache.putIfAbsent(url, file)
  }

  override fun getLocationsForBreakpoint(breakpoint: XLineBreakpoint<*>): List<Location> {
    return getLocationsForBreakpoint(this.activeOrMainVm!!, breakpoint)
  }

  override fun isLibraryFrameFilterSupported(): Boolean {
    return true
  }

  // Returns false until connected. The state listener is registered at most once, and it starts
  // breakpoint initialization when the connection comes up.
  override fun checkCanInitBreakpoints(): Boolean {
    if (connection.state.status == ConnectionStatus.CONNECTED) {
      return true
    }
    else if (connectedListenerAdded.compareAndSet(false, true)) {
      connection.stateChanged { state ->
        if (state.status == ConnectionStatus.CONNECTED) {
          initBreakpoints()
        }
      }
    }

    return false
  }

  fun initBreakpoints() {
    // Guards doInitBreakpoints so it runs at most once, even if both the direct call and the
    // connection listener reach it.
    if (breakpointsInitiated.compareAndSet(false, true)) {
      doInitBreakpoints()
    }
  }

  protected fun addChildVm(vm: Vm, childConnection: RemoteVmConnection<*>) {
    // A child connection drops out of the list once it reports DISCONNECTED.
    childConnection.stateChanged { state ->
      if (state.status == ConnectionStatus.DISCONNECTED) {
        childConnections.remove(childConnection)
      }
    }
    childConnections.add(childConnection)
    mainVm?.debugListener?.childVmAdded(vm)
  }

  fun addFirstLineBreakpointPattern(pattern: String) {
    firstLineBreakpointPatterns.add(pattern)
  }

  protected open fun createDebuggerViewSupport(): JavaScriptDebuggerViewSupport {
    return JavaScriptDebuggerViewSupport(this)
  }

  protected open fun isLineRelationshipComputable(): Boolean {
    return true
  }

  override fun isValuesCustomSorted(): Boolean {
    return false
  }

  private fun createBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    val result = ArrayList<XBreakpointHandler<*>>()
    result.add(JSLineBreakpointHandler(JavaScriptBreakpointType::class.java, lineBreakpointManager))
    result.add(exceptionBreakpointHandler)

    val registeredTypes = JavaScriptDebugAware.EP_NAME.extensionList
      .mapNotNull { it.breakpointTypeClass }
      .toSet()

    // JavaScriptBreakpointType is skipped because the first handler already covers it. Other line
    // breakpoint types get a full handler only if some JavaScriptDebugAware declares them;
    // otherwise they get a source-map-only handler.
    XBreakpointType.EXTENSION_POINT_NAME.extensionList
      .filter { it is XLineBreakpointType<*> && it.javaClass != JavaScriptBreakpointType::class.java }
      .forEach {
        @Suppress("UNCHECKED_CAST")
        it as XLineBreakpointType<XBreakpointProperties<*>>
        val breakpointTypeClass = it.javaClass
        val breakpointHandler = if (registeredTypes.contains(breakpointTypeClass))
          JSLineBreakpointHandler(breakpointTypeClass, lineBreakpointManager)
        else
          JSSourceMapOnlyBreakpointHandler(breakpointTypeClass, lineBreakpointManager)

        result.add(breakpointHandler)
      }

    return result.toTypedArray<XBreakpointHandler<*>>()
  }

  override fun doInitBreakpoints() {
    finder.delegate.let { delegate ->
      if (delegate is RemoteDebuggingFileFinder && !delegate.mappings.isEmpty()) {
        // Source maps are collected before the session sets breakpoints, so the mappings are
        // available when breakpoints are placed.
        SourceMapCollector(preloadedSourceMaps, isFilesOnlyInLocalFileSystem()).collect(delegate.mappings)
      }
    }

    mainVm?.let(::beforeInitBreakpoints)

    runReadAction { session.initBreakpoints() }
  }

  val lastFrame: CallFrame?
    get() = lastCallFrame

  protected open fun isRemoveAllBreakpointsOnStop(): Boolean {
    // Breakpoints are removed on stop only when there is no real process handler.
    return realProcessHandler == null
  }

  protected open fun isFilePathRegexpCreator(): Boolean {
    return false
  }

  fun createFilePathRegExp(url: Url, removeExtIfNotJs: Boolean, useCaseSensitiveUrl: Boolean): String? {
    if (!isFilePathRegexpCreator()) {
      return null
    }

    val builder = StringBuilder()
    val filePath = ScriptDebuggerUrls.toFilePath(url)
    if (filePath == null) {
      LOG.warn("Can't extract file path from $url")
      return null
    }
    else if (filePath == PathUtilRt.getFileName(filePath)) {
      builder.append('^')
      escapePath(true, builder, filePath, useCaseSensitiveUrl = useCaseSensitiveUrl)
      return builder.append('$').toString()
    }

    // inside node_modules the path is matched from the module's own directory on
    val ss = arrayOf("/node_modules/", "\\node_modules\\")
    val modulesInsidePathIdx = filePath.indexOfAny(ss.toList(), ignoreCase = true)
    if (modulesInsidePathIdx >= 0) {
      // The search starts one past the match, so it finds the separator after "node_modules". For
      // "/app/node_modules/lib/a.js" the match starts at 4 and the separator is found at 17. The
      // pattern is then "/lib/a.js$", with no start anchor.
      val insideNodeModulesIdx = filePath.indexOfAny(listOf("/", "\\"), modulesInsidePathIdx + 1, true)
      escapePath(true, builder, filePath, insideNodeModulesIdx, useCaseSensitiveUrl = useCaseSensitiveUrl)
      return builder.append('$').toString()
    }

    // for a symlinked file, match either the name or the resolved real path
    val filePathFileNamePath = Paths.get(filePath)
    var linkedTo = try {
      filePathFileNamePath.toRealPath()
    }
    catch (ignored: Throwable) {
      null
    }
    // An unresolvable path, or one that resolves to itself, is treated as not linked.
    if (linkedTo == filePathFileNamePath) {
      linkedTo = null
    }

    if (linkedTo == null) {
      builder
        .append('^')
        .append("(?:(?:file:\\/\\/)?\\/|(?:[\\w]:))")
        .append("(?!.+[\\/|\\\\]node_modules[\\/|\\\\].+).+")
    }
    else {
      // Opens an alternation: a separator followed by the request part, or the real path added
      // below.
      builder.append('(')
      builder.append("[/\\\\]")
    }

    // A relative path known from preloaded source maps takes precedence over the bare file name.
    var requestPart = preloadedSourceMaps.scriptUrlToRelativePath[url]
    var isAddAnyExtRegExp = false
    if (requestPart == null) {
      requestPart = PathUtilRt.getFileName(filePath)
      // The extension is dropped but the dot is kept, and any alphanumeric extension is allowed in
      // its place, so "app.ts" becomes "app.[a-zA-Z0-9]+" and also matches "app.js". A dot at
      // index 0, as in ".env", is not treated as an extension.
      if (removeExtIfNotJs && !requestPart.endsWith(".js") && !requestPart.endsWith('.')) {
        val lastDotIdx = requestPart.lastIndexOf('.')
        if (lastDotIdx > 0) {
          requestPart = requestPart.substring(0, lastDotIdx + 1)
          isAddAnyExtRegExp = true
        }
      }
    }
    escapePath(true, builder, requestPart, useCaseSensitiveUrl = useCaseSensitiveUrl)
    if (isAddAnyExtRegExp) {
      builder.append("[a-zA-Z0-9]+")
    }

    if (linkedTo != null) {
      builder.append('|')
      escapePath(true, builder, linkedTo.toString(), useCaseSensitiveUrl = useCaseSensitiveUrl)
      builder.append(')')
    }

    return builder.append('$').toString()
  }

  var beforeStopAction: () -> Promise<*> = { resolvedPromise<Unit>() }

  private fun rootScope(): CoroutineScope = JSDebuggerCoroutineScopeHolder.scope(session.project)

  override fun stopAsync(): Promise<Any?> {
    return beforeStopAction()
      .thenAsyncAccept {
        // The stop runs only after beforeStopAction completes. Disposal sits in finally, so the
        // process is disposed even if doStop throws.
        rootScope().launch(CoroutineName("Debug process stop")) {
          blockingContext {
            try {
              doStop()
            }
            finally {
              Disposer.dispose(this@JavaScriptDebugProcess)
            }
          }
        }.asPromise()
      }
  }
}

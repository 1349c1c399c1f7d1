/*
 * Drives a JavaScript debugging session by translating between the IDE debugger session and a
 * connection to one or more script VMs. Connection state changes stop or refresh the session. VM
 * events arrive through an inner listener: added scripts get their source maps loaded and their
 * breakpoints placed, and each pause is either resumed or turned into a suspend context shown by
 * the session. Step commands record the requested step and the current top frame in shared
 * volatile fields. The next pause then uses those fields to keep stepping past library, unmapped
 * or same-line code, or to stop. Stopping runs the before-stop hook and then a one-time teardown
 * that closes all connections and cancels the session's coroutine scope.
 */
package com.intellij.javascript.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleBuilder
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.javascript.debugger.actions.ToggleExceptionBreakpointAction
import com.intellij.javascript.debugger.breakpoints.JSLineBreakpointHandler
import com.intellij.javascript.debugger.breakpoints.JSSourceMapOnlyBreakpointHandler
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.console.ConsoleHtmlPanelProvider
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.ConsolePrinterImpl
import com.intellij.javascript.debugger.console.ConsolePrinterSettings
import com.intellij.javascript.debugger.console.JavaScriptConsolePsiFile
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.javascript.debugger.console.WebConsoleHistoryView
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.javascript.debugger.console.WebConsoleViewSettings
import com.intellij.javascript.debugger.console.legacy.EditorConsoleGutterProvider
import com.intellij.javascript.debugger.console.legacy.JSConsoleView
import com.intellij.javascript.debugger.console.legacy.LegacyConsolePrinter
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.javascript.debugger.locationResolving.JSLocationResolver
import com.intellij.javascript.debugger.scripts.SourceTabManager
import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.javascript.debugger.scripts.createVmFile
import com.intellij.javascript.debugger.scripts.findRemoteFile
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.javascript.debugger.sourcemap.SourceMapCollector
import com.intellij.javascript.debugger.sourcemap.canonicalizeUrl
import com.intellij.javascript.debugger.sourcemap.findMapping
import com.intellij.javascript.debugger.sourcemap.findSourceMap
import com.intellij.javascript.debugger.sourcemap.getRawLocations
import com.intellij.javascript.debugger.sourcemap.loadFile
import com.intellij.javascript.debugger.sourcemap.loadFromDataUri
import com.intellij.javascript.debugger.sourcemap.looksLikeInternalNodeScript
import com.intellij.javascript.debugger.statistics.JSDebuggerStatsCollector
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile
import com.intellij.openapi.vfs.impl.http.RemoteFileState
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.util.PathUtilRt
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.URLUtil
import com.intellij.util.io.socketConnection.ConnectionState
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.ui.XDebugTabLayouter
import com.jetbrains.javascript.debugger.FileUrlMapper
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Paths
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.event.HyperlinkListener
import kotlin.LazyThreadSafetyMode
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.concurrency.asDeferred
import org.jetbrains.concurrency.asPromise
import org.jetbrains.concurrency.await
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.concurrency.thenAsyncAccept
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.RejectErrorReporter
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptDebuggerBundle
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.onError
import org.jetbrains.debugger.onSuccess
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.decodeSourceMapSafely
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.io.LocalFileFinder
import org.jetbrains.wip.NodeWipVm
import org.jetbrains.wip.WipVm

/**
 * Package-wide logger, named after the debug process class.
 */
internal val LOG = logger<JavaScriptDebugProcess<*>>()

/**
 * The type parameter fixes the connection class. The init block requires the session to be an
 * XDebugSessionImpl, and later code casts it to that type.
 */
abstract class JavaScriptDebugProcess<C : VmConnection<*>>(
  session: XDebugSession,
  finder: DebuggableFileFinder,
  val connection: C,
  protected val executionResult: ExecutionResult? = null
) :
  XDebugProcess(session),
  MultiVmDebugProcess,
  Disposable {
  // Set by continueVm for every non-CONTINUE step and cleared by CONTINUE or by a breakpoint hit
  // in the active VM. When the listener's suspended handler sees a non-null value, it treats the
  // pause as the end of a step.
  @Volatile
  var lastStep: StepAction? = null

  // Top frame captured just before a step. After the pause it is compared with the new top frame
  // to skip stops on the same source line or in the same function, and it is reset to null once a
  // step over or into lands.
  @Volatile
  protected var lastCallFrame: CallFrame? = null

  // Set only by startForceStepInto. While true, step filters and the unmapped-transpiled-code
  // check are ignored. It is reset when a step over or into reaches a stop.
  @Volatile
  protected var isForceStep: Boolean = false

  // Kept as the negation of the last state passed to enableBlackboxing. While true,
  // isSteppingAllowed skips the library-code check.
  @Volatile
  protected var disableDoNotStepIntoLibraries: Boolean = false

  // Cache from script URL to resolved file. saveResolvedFile adds to it only when the URL is
  // absent, and isScriptFileEquals overwrites the entry. It is emptied on every CONTINUE and
  // whenever remote URL mappings change.
  private val urlToFileCache: ConcurrentMap<Url, VirtualFile> = ConcurrentHashMap()

  // Ensures that checkCanInitBreakpoints registers at most one connect listener, however often it
  // is polled before the connection is up.
  private val connectedListenerAdded = AtomicBoolean()
  // Guarantees that doInitBreakpoints runs at most once, whether it is triggered by the connect
  // listener or by a direct initBreakpoints call.
  private val breakpointsInitiated = AtomicBoolean()
  // A copy-on-write list, so collectVMs can iterate it while disconnect callbacks remove entries.
  // closeConnection also appends the main connection before closing everything.
  private val childConnections: MutableList<VmConnection<*>> = CopyOnWriteArrayList()
  internal val sourceTabManager = SourceTabManager(this)
  private val smartStepIntoState = SmartStepIntoState()

  protected val libraryPatterns: MutableList<Regex> = mutableListOf(
    Regex(""".*/node_modules/.*"""),
    Regex("""http://.*/webpack/.*"""),
    Regex(""".*:///webpack/.*"""),
  )
  // Per-script collections of integer pairs, keyed by script id. The list is concurrent because it
  // may be read and written from different threads.
  protected val blackBoxedScripts: ConcurrentList<ScriptRanges> = ContainerUtil.createConcurrentList()
  // Set to true by stepFiltersUpdated for each attached VM.
  protected var patternsUpdateNeeded: Boolean = false

  // Shared between the handler array and the suspended handler, which asks it for the exception
  // breakpoint that matches a thrown exception.
  private val exceptionBreakpointHandler = ChromeExceptionBreakpointHandler(this)
  // Lazy because createBreakpointHandlers reads lineBreakpointManager, which is declared further
  // down. Kotlin initializes properties in declaration order, so building the handlers here would
  // find that field still unset. The NONE mode adds no synchronization.
  private val _breakpointHandlers by lazy(LazyThreadSafetyMode.NONE) { createBreakpointHandlers() }
  private val _smartStepIntoHandler = SmartStepHandler(session)
  private val _editorsProvider = JSDebuggerEditorsProvider()

  // Flipped once by actualStop, so repeated stop requests tear the process down only once.
  private val isStopped = AtomicBoolean()

  // Called from this class's property initializer, so an override runs before the subclass's own
  // properties have been initialized.
  protected open fun createLineBreakpointManager(): JavaScriptLineBreakpointManager =
    JavaScriptLineBreakpointManager(this)

  protected val lineBreakpointManager: JavaScriptLineBreakpointManager = createLineBreakpointManager()

  // Created on first use by getGlobalEvaluator and bound to the main connection.
  private var globalEvaluator: GlobalEvaluator? = null

  // A child of the project-level debugger scope. actualStop cancels it, which ends coroutines tied
  // to this session.
  @ApiStatus.Internal
  val sessionScope: CoroutineScope = JSDebuggerCoroutineScopeHolder.createChildScope(session.project, "JSDebuggerSession")
  // A separate child scope used by the console printer, the console execute handler and the web
  // console view.
  private val consoleCoroutineScope = JSDebuggerCoroutineScopeHolder.createChildScope(session.project, "ConsolePrinter")
  // configureConsolePrinter is open and runs during construction. The web console check chooses
  // the implementation, and createLanguageConsoleView casts the printer to LegacyConsolePrinter
  // when it gets no HTML panel.
  val consolePrinter: ConsolePrinter = configureConsolePrinter().let {
    if (ConsoleHtmlPanelProvider.webConsoleAvailable)
      ConsolePrinterImpl(consoleCoroutineScope, this, it)
    else
      LegacyConsolePrinter(this, it)
  }
  // Assigned in init through the open createDebuggerViewSupport. It is passed to every
  // ExecutionStackView and to the global evaluator.
  val debuggerViewSupport: JavaScriptDebuggerViewSupport
  var elementsInspectorEnabled: Boolean = false
  private var layouter: XDebugTabLayouter? = null
  // Cache of index-based library checks per URL, filled by isLibraryFile. Nothing in this class
  // clears it.
  private val urlToIsLibraryFile = ConcurrentHashMap<Url, Boolean>()

  // Source maps keyed by script URL. findSourceMapBeforeAdd and doInitBreakpoints fill it, and
  // createFilePathRegExp looks up relative paths in it.
  val preloadedSourceMaps: PreloadedSourceMapList = JSLocationResolver.getInstance().getPreloadedSourceMapList(this)
  open val isFilesOnlyInLocalFileSystem: Boolean = false

  @Volatile
  var scriptsCanBeReloaded: Boolean = false

  // Captures the client id current at construction. The suspended and resumed callbacks run under
  // that id whatever thread delivers them.
  private val debugEventListener: DebugEventListener = MyDebugEventListener(ClientId.currentOrNull)
  // Patterns queued by addFirstLineBreakpointPattern. beforeInitBreakpoints turns them into
  // first-line breakpoints on each VM.
  private val firstLineBreakpointPatterns: SmartList<String> = SmartList()

  // The single suspend context shared by all VMs while any of them is paused. createSuspendContext
  // sets it or adds threads to it, and resumed clears it once no thread is paused.
  private val suspendContextView = AtomicReference<JavaScriptSuspendContext?>()
  open val returnValueManager: JSReturnValueManager = JSReturnValueManager()

  // Wraps the finder passed to the constructor in a caching layer. Code that needs the wrapped
  // finder's own type, such as RemoteDebuggingFileFinder, reads it through the delegate property.
  val finder: JSCachingFileFinder = JSCachingFileFinder(finder)

  init {
    // Fails with IllegalArgumentException for any other session type, so later casts to
    // XDebugSessionImpl cannot fail.
    require(session is XDebugSessionImpl)

    LOG.info("Initializing JS debug process for session ${session.id}")

    // Restart actions exist only on a DefaultExecutionResult, so other execution results
    // contribute none.
    if (executionResult is DefaultExecutionResult) {
      session.addRestartActions(*executionResult.restartActions)
    }

    // Registers a callback on this before construction ends. A state change delivered early can
    // reach handleConnectionStateChanged overrides whose subclass fields are not yet initialized.
    @Suppress("LeakingThis")
    connection.stateChanged { handleConnectionStateChanged(it) }

    if (LOG.isDebugEnabled) {
      LOG.debug("FileFinder: ${this.finder}", null)
    }

    // The same listener instance is later added to child connections by initChildConnection, so
    // all VMs report to one handler.
    connection.addDebugListener(debugEventListener)
    session.setPauseActionSupported(true)
    debuggerViewSupport = createDebuggerViewSupport()
    // Keeps the shared multi-VM suspend context in step with the session. Selecting a frame in
    // another VM makes that VM's thread active and rebuilds the views. Resuming continues only the
    // current thread and re-shows the position if other threads remain paused.
    session.addSessionListener(object : XDebugSessionListener {
      override fun stackFrameChanged() {
        val suspendContext = suspendContextView.get()
        if (suspendContext != null && suspendContext.setActiveThread(session.currentStackFrame)) {
          session.rebuildViews()
        }
      }

      override fun sessionResumed() {
        val suspendContext = suspendContextView.get()
        if (suspendContext != null) {
          suspendContext.resumeCurrentThread()
          if (suspendContext.hasPausedThreads()) {
            session.positionReached(suspendContext)
          }
        }
      }
    })

    // Seeds the caching finder with the file mappings configured for this session.
    this.finder.setFileMappings(JSLocationResolver.getInstance().getFileMappings(session))
  }

  fun setLayouter(value: XDebugTabLayouter) {
    layouter = value
  }

  // True when the main VM is a Node inspector VM. getLocationsForBreakpoint then adds first-line
  // regexp breakpoints for each remote URL.
  open val isV8Inspector: Boolean
    get() = mainVm is NodeWipVm

  // Null when the debugger has no process of its own, for example when it attaches to a VM that is
  // already running. Stop and detach behavior branch on this value.
  protected val realProcessHandler: ProcessHandler?
    get() = executionResult?.processHandler

  final override fun getSmartStepIntoHandler(): XSmartStepIntoHandler<*> {
    return _smartStepIntoHandler
  }

  final override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    return _breakpointHandlers
  }

  final override fun getEditorsProvider(): XDebuggerEditorsProvider {
    return _editorsProvider
  }

  // Null until the connection has created its VM.
  final override val mainVm: Vm? get() {
    return connection.vm
  }

  // Prefers the VM of the execution stack that is active in the session's suspend context. It
  // falls back to the main VM when the session is not suspended or the active stack is of another
  // kind.
  final override val activeOrMainVm: Vm? get() {
    return session.suspendContext?.activeExecutionStack
      ?.let { (it as? ExecutionStackView)?.suspendContext?.vm }
           ?: mainVm
  }

  // Commands are possible once some VM exists, whether or not it is paused.
  final override fun checkCanPerformCommands(): Boolean {
    return activeOrMainVm != null
  }

  // Uses the active VM of this process's own suspend context view. Without one it takes the main
  // VM and throws if that is still null.
  fun getVm(context: XSuspendContext?): Vm {
    return (context as? SuspendContextView)?.activeVm ?: mainVm!!
  }

  // Each step first stores the current top frame in lastCallFrame, so the next pause can tell
  // whether execution really left the line.
  final override fun startStepOver(context: XSuspendContext?) {
    val vm = getVm(context)
    updateLastCallFrame(vm)
    continueVm(vm, StepAction.OVER)
  }

  // The force flag is set before blackboxing is turned off for the target VM. The suspended
  // handler then ignores step filters and library checks for this one step.
  final override fun startForceStepInto(context: XSuspendContext?) {
    isForceStep = true

    enableBlackboxing(false, getVm(context))
    startStepInto(context)
  }

  final override fun startStepInto(context: XSuspendContext?) {
    val vm = getVm(context)
    updateLastCallFrame(vm)
    continueVm(vm, StepAction.IN)
  }

  final override fun startStepOut(context: XSuspendContext?) {
    val vm = getVm(context)
    updateLastCallFrame(vm)
    continueVm(vm, StepAction.OUT)
  }

  private fun updateLastCallFrame(vm: Vm) {
    lastCallFrame = vm.suspendContextManager.context?.topFrame
  }

  // When an override returns false, a step out that stops in a function of the same name as the
  // starting frame is repeated.
  protected open fun isVmStepOutCorrect(): Boolean {
    return true
  }

  // Resumes through continueVm, which does nothing when the VM is not paused.
  override fun resume(context: XSuspendContext?) {
    continueVm(getVm(context), StepAction.CONTINUE)
  }

  // Disconnection or detachment ends the session. A failed connection first reports its message,
  // with the state's link listener or a browser link handler. Any other status only refreshes the
  // views.
  protected open fun handleConnectionStateChanged(state: ConnectionState) {
    when (state.status) {
      ConnectionStatus.DISCONNECTED,
      ConnectionStatus.DETACHED -> {
        // Only a real process can be detached. Otherwise the fallback handler from
        // doGetProcessHandler is left for session.stop to end.
        if (state.status == ConnectionStatus.DETACHED && realProcessHandler != null) {
          processHandler.detachProcess()
        }
        session.stop()
      }

      ConnectionStatus.CONNECTION_FAILED -> {
        session.reportMessage(
          state.message,
          MessageType.ERROR,
          state.messageLinkListener ?: BrowserHyperlinkListener.INSTANCE)
        session.stop()
      }

      else -> {
        session.rebuildViews()
      }
    }
  }

  open fun resume(vm: Vm) {
    continueVm(vm, StepAction.CONTINUE)
  }

  // CONTINUE is ignored and returns null when the VM is not paused. Otherwise it clears the step
  // state and the URL-to-file cache and turns blackboxing back on. Any other action is recorded in
  // lastStep before the VM is told to continue. For example, a step OVER leaves lastStep equal to
  // OVER, so the next pause is handled as the end of a step.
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

  // The base version only records the state in disableDoNotStepIntoLibraries. Overrides can use
  // the VM to apply blackboxing on the VM side.
  protected open fun enableBlackboxing(state: Boolean, vm: Vm) {
    disableDoNotStepIntoLibraries = !state
  }

  // The overlay message is shown only when the pause belongs to the main VM. Pauses in child VMs
  // get no overlay.
  protected fun setOverlay(context: SuspendContext<*>) {
    val vm = mainVm
    if (context.vm == vm) {
      vm.suspendContextManager.setOverlayMessage(ScriptDebuggerBundle.message("notification.content.paused.in.debugger"))
    }
  }

  // Throws when no VM exists yet. A rejected pause request is reported to the session with a
  // cannot-pause message.
  final override fun startPausing() {
    val activeOrMainVm = activeOrMainVm!!
    val promise = activeOrMainVm.suspendContextManager.suspend()
    promise.onError(RejectErrorReporter(session, ScriptDebuggerBundle.message("notification.content.cannot.pause")))
  }

  final override fun getCurrentStateMessage(): String = connection.state.message

  final override fun getCurrentStateHyperlinkListener(): HyperlinkListener? = connection.state.messageLinkListener

  // Returns the execution result's handler when there is one. Otherwise it returns a minimal
  // handler that only sends the detach and terminate notifications, exits with code 0, takes no
  // input, and is destroyed rather than detached by default.
  override fun doGetProcessHandler(): ProcessHandler {
    executionResult?.let { result ->
      result.processHandler?.let { return it }
    }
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

  // The first file stored for a URL stays. Later calls with the same URL do not replace it.
  fun saveResolvedFile(url: Url, file: VirtualFile) {
    urlToFileCache.putIfAbsent(url, file)
  }

  // Throws when neither an active nor a main VM exists.
  override fun getLocationsForBreakpoint(breakpoint: XLineBreakpoint<*>): List<Location> {
    return getLocationsForBreakpoint(this.activeOrMainVm!!, breakpoint)
  }

  override fun isLibraryFrameFilterSupported(): Boolean {
    return true
  }

  // Returns true only when the connection is up. Before that, the first call registers a one-time
  // listener that runs initBreakpoints on connect and then returns false, so the platform waits.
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
    if (breakpointsInitiated.compareAndSet(false, true)) {
      doInitBreakpoints()
    }
  }

  // The child removes itself from childConnections when it disconnects. The main VM's debug
  // listener is then told about the new VM so it can receive breakpoints.
  protected fun addChildVm(vm: Vm, childConnection: RemoteVmConnection<*>) {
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

  // The handlers are built in a fixed order: the JavaScript line breakpoint handler, the exception
  // handler, and then one handler for each other line breakpoint type. A type declared by a
  // JavaScriptDebugAware extension gets a full line handler. Any other line type is handled only
  // where source maps lead to it.
  private fun createBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    val result = ArrayList<XBreakpointHandler<*>>()
    result.add(JSLineBreakpointHandler(JavaScriptBreakpointType::class.java, lineBreakpointManager))
    result.add(exceptionBreakpointHandler)

    val registeredTypes = JavaScriptDebugAware.EP_NAME.extensionList
      .mapNotNull { it.breakpointTypeClass }
      .toSet()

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

    return result.toTypedArray()
  }

  // Source maps behind remote mappings are collected first, so breakpoints in mapped sources can
  // resolve. First-line pattern breakpoints go to the main VM next, and the session's breakpoints
  // are registered last, inside a read action.
  override fun doInitBreakpoints() {
    finder.delegate.let { delegate ->
      if (delegate is RemoteDebuggingFileFinder && !delegate.mappings.isEmpty()) {
        SourceMapCollector(preloadedSourceMaps, isFilesOnlyInLocalFileSystem).collect(delegate.mappings)
      }
    }

    mainVm?.let(::beforeInitBreakpoints)

    runReadAction { session.initBreakpoints() }
  }

  val lastFrame: CallFrame?
    get() = lastCallFrame

  // When there is no real process handler, actualStop removes every line breakpoint from the main
  // VM if it is still attached.
  protected open fun isRemoveAllBreakpointsOnStop(): Boolean {
    return realProcessHandler == null
  }

  protected open fun isFilePathRegexpCreator(): Boolean {
    return false
  }

  // Builds a regexp that matches the VM URLs of a script by file path. It returns null when this
  // process does not build such regexps or when the URL has no file path. A bare file name such as
  // app.js becomes ^app.js$, escaped, and a path under node_modules is matched as an unanchored
  // suffix. Any other path is anchored as an absolute file path outside node_modules. A symlinked
  // path instead gets an alternation that also accepts its resolved real path.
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
    val nodeModulesSegments = arrayOf("/node_modules/", "\\node_modules\\")
    // The search ignores case and accepts either separator style, so Windows paths also take this
    // branch.
    val modulesInsidePathIdx = filePath.indexOfAny(nodeModulesSegments.toList(), ignoreCase = true)
    if (modulesInsidePathIdx >= 0) {
      // Finds the separator that ends the node_modules segment. For
      // /app/node_modules/lodash/index.js the segment starts at 4 and the separator is at 17, so
      // matching starts at /lodash/index.js.
      val insideNodeModulesIdx = filePath.indexOfAny(listOf("/", "\\"), modulesInsidePathIdx + 1, true)
      escapePath(true, builder, filePath, insideNodeModulesIdx, useCaseSensitiveUrl = useCaseSensitiveUrl)
      return builder.append('$').toString()
    }

    // for a symlinked file, match either the name or the resolved real path
    val path = Paths.get(filePath)
    // toRealPath throws when the path is missing or cannot be resolved, and that case is treated
    // like a path that is not linked.
    var linkedTo = try {
      path.toRealPath()
    }
    catch (ignored: Throwable) {
      null
    }
    if (linkedTo == path) {
      linkedTo = null
    }

    if (linkedTo == null) {
      builder
        .append('^')
        .append("(?:(?:file:\\/\\/)?\\/|(?:[\\w]:))")
        .append("(?!.+[\\/|\\\\]node_modules[\\/|\\\\].+).+")
    }
    else {
      // Opens the alternation group: either any separator followed by the request part, or the
      // resolved real path. The group is closed after the real path.
      builder.append('(')
      builder.append("[/\\\\]")
    }

    // A relative path known from a preloaded source map takes precedence. Only the file-name
    // fallback has its extension loosened.
    var requestPart = preloadedSourceMaps.scriptUrlToRelativePath[url]
    var isAddAnyExtRegExp = false
    if (requestPart == null) {
      requestPart = PathUtilRt.getFileName(filePath)
      // Loosens the extension of names that do not end in .js. For example, app.ts becomes app.
      // followed by [a-zA-Z0-9]+, which also matches app.js. A name whose only dot is its first
      // character, such as .babelrc, is left as it is because lastDotIdx is 0.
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

  // A replaceable hook that stopAsync runs before teardown. The default finishes at once.
  var beforeStopAction: () -> Promise<*> = { resolvedPromise<Unit>() }

  private fun rootScope(): CoroutineScope = JSDebuggerCoroutineScopeHolder.scope(session.project)

  // Teardown is launched on the project-level scope rather than sessionScope, because actualStop
  // cancels sessionScope. The finally block disposes this process even if doStop throws.
  override fun stopAsync(): Promise<Any?> {
    return beforeStopAction()
      .thenAsyncAccept {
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

  // Bridges into the suspend function from the blocking context that stopAsync sets up.
  private fun doStop() = runBlocking { actualStop() }

  // Runs only once: shuts down the console, optionally removes breakpoints, closes connections and disposes everything.
  private suspend fun actualStop() {
    if (!isStopped.compareAndSet(false, true)) {
      return
    }

    LOG.info("Stopping JS debug process for session " + (session as XDebugSessionImpl).id)
    JSDebuggerStatsCollector.logSessionFinished(this)

    // The console is made read-only on the EDT, because editing state belongs to the UI thread.
    // Failures are only logged, so teardown continues.
    val consoleView = getJSConsoleView(false)
    if (consoleView is LanguageConsoleView) {
      LOG.runAndLogException {
        withContext(Dispatchers.EDT) {
          consoleView.isEditable = false
        }
      }
    }

    val vm = mainVm
    // Breakpoints are removed, and the removal is awaited, only while the VM is still attached.
    // Once the connection closes it is too late.
    if (isRemoveAllBreakpointsOnStop() && vm != null && vm.attachStateManager.isAttached) {
      LOG.runAndLogException {
        lineBreakpointManager.removeAllBreakpoints(vm).await()
      }
    }

    LOG.runAndLogException {
      closeConnection()
    }

    // The connection is disposed after it has been closed. The session scope is cancelled next,
    // and this process is disposed last.
    Disposer.dispose(connection)
    sessionScope.cancel("Debug process stopped")
    Disposer.dispose(this)
  }

  /**
   * Detaches and closes the main connection together with all child connections and waits until all of them are closed.
   */
  protected suspend fun closeConnection() {
    // The list is changed and the detach requests are made on the EDT. The main connection is
    // added to the same list, so one await covers every connection.
    val childConnectionPromises = withContext(Dispatchers.EDT) {
      childConnections.add(connection)
      childConnections.map { it.detachAndClose().asDeferred() }
    }

    childConnectionPromises.awaitAll()
  }

  // The flag is ignored in this class, and the session's console view is returned as it is.
  open fun getJSConsoleView(notifyEditedIfAdditional: Boolean): ConsoleView? {
    return session.consoleView
  }

  @JvmOverloads
  fun findFile(url: Url, findByName: Boolean = true, script: Script? = null): VirtualFile? {
    var sourceContent: String? = null
    if (script != null) {
      val vm = script.vm
      if (vm.scriptManager.hasSource(script)) {
        val sourcePromise = vm.scriptManager.getSource(script)
        if (sourcePromise.isSucceeded) {
          sourceContent = sourcePromise.blockingGet(0)
        }
      }
    }

    return finder.findFile(url, session.project, findByName, sourceContent, script)
  }

  // Defaults to matching the hit VM breakpoints to IDE breakpoints. Returning SKIP tells suspended
  // that the VM has already been resumed.
  protected open fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? =
    processBreakpointsHit(context, script)

  // Attaches the map to the script when the script had none, and with heavy processing on it
  // resolves every source file of the map. The line breakpoint manager then works out new
  // locations for existing breakpoints. Only when some breakpoints move is a newly mapped script
  // re-registered with the source tab manager.
  open fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url? = null, setPromises: MutableList<Promise<*>>? = null) {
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

    if (reAddToSourceTabManager) {
      sourceTabManager.removeScript(script!!)
      sourceTabManager.addScript(script)
    }
  }

  // Sends the new locations for each breakpoint. The exception is the first breakpoint whose new
  // location is exactly the paused top frame in the same file: that one is not re-set but handled
  // as reached, because the VM is already stopped there.
  private fun updateBreakpointsLocations(breakpoints: List<JavaScriptLineBreakpointManager.VmBreakpointLocation>, vm: Vm, setPromises: MutableList<Promise<*>>?) {
    if (breakpoints.isEmpty()) {
      return
    }

    val context = vm.suspendContextManager.context
    val frame = context?.topFrame

    var currentBreakpoint: XBreakpoint<*>? = null
    loop@ for ((breakpoint, locations) in breakpoints) {
      if (currentBreakpoint == null && frame != null) {
        for (location in locations) {
          // A location matches only when both line and column equal the top frame's.
          if (frame.line != location.line || frame.column != location.column) {
            continue
          }

          if (context != null && context.script != null && isActualBreakFile(breakpoint, context.script!!)) {
            currentBreakpoint = breakpoint
            continue@loop
          }
        }
      }

      // True when the session is not an XDebugSessionImpl or the breakpoint is active in it. Only
      // then are the new locations sent to the VM.
      val isBreakpointInvalidated = ApplicationManager.getApplication().runReadAction(Computable {
        session as? XDebugSessionImpl == null || (session as XDebugSessionImpl).isBreakpointActive(breakpoint)
      })

      if (isBreakpointInvalidated) {
        val bpUpdatedPromises = lineBreakpointManager.updateBreakpointLocations(vm, breakpoint, locations, false)
        setPromises?.add(bpUpdatedPromises)
      }
    }

    if (currentBreakpoint != null) {
      // context is not null here, because a current breakpoint is only chosen when there is a top
      // frame, which comes from the context.
      processBreakpointLogExpressionAndSuspend(currentBreakpoint, createSuspendContext(context!!, context.script), context)
    }
  }

  internal fun processBreakpointLogExpressionAndSuspend(breakpoint: XBreakpoint<*>, xSuspendContext: JavaScriptSuspendContext,
                                                        suspendContext: SuspendContext<*>) {
    // Without a log expression the breakpoint is reached at once. Otherwise the expression is
    // evaluated in the paused context, and its result, or null if it fails, goes with the hit.
    val logExpression = breakpoint.logExpressionObject?.expression ?: return breakpointReached(breakpoint, null, xSuspendContext, suspendContext)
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
    // When the session decides not to suspend for this breakpoint, the VM of the pause is resumed.
    if (session.breakpointReached(breakpoint, evaluatedLogExpression, xSuspendContext)) {
      setOverlay(suspendContext)
    }
    else {
      resume(suspendContext.vm)
    }
  }

  open val currentLocationUrl: Url?
    get() = null

  // Intentionally empty. Resources are released in actualStop, which disposes the connection and
  // cancels the session scope.
  final override fun dispose() {
  }

  // Applies only when the finder wraps a RemoteDebuggingFileFinder that reports a change. Cached
  // URL resolutions are then dropped, the finder gets the new local map, and every breakpoint is
  // re-sent to the active VM, which must exist.
  fun updateRemoteUrlMappings(mappings: List<RemoteUrlMappingBean>) {
    val finder = finder.delegate
    if (finder is RemoteDebuggingFileFinder && finder.updateRemoteUrlMapping(mappings)) {
      urlToFileCache.clear()
      this.finder.setFileMappings(createUrlToLocalMap(mappings))

      lineBreakpointManager.updateAllBreakpoints(activeOrMainVm!!)
    }
  }

  override fun sessionInitialized() {
    // The console printer is started before the platform finishes session initialization.
    consolePrinter.start()
    super.sessionInitialized()
  }

  override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {
    // Uses the VM of the given suspend context, or the active or main VM when there is none.
    lineBreakpointManager.runToLocation(position, context?.vm ?: activeOrMainVm!!)
  }

  final override fun createTabLayouter(): XDebugTabLayouter {
    // A layouter injected through setLayouter replaces the default JavaScript layout.
    return layouter ?: JSDebugTabLayouter(this)
  }

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    // The exception breakpoint toggle is placed right after the mute-breakpoints action. Smart
    // step into gets a button only when it is not already done on every step into.
    leftToolbar.add(ToggleExceptionBreakpointAction(), Constraints(Anchor.AFTER, "XDebugger.MuteBreakpoints"))

    if (!JavaScriptDebuggerSettings.getInstance().isAlwaysDoSmartStepInto) {
      topToolbar.addAction(ActionManager.getInstance().getAction("SmartStepInto"), Constraints(Anchor.BEFORE, "StepInto"))
    }

    executionResult?.actions?.asList()?.let {
      leftToolbar.addAll(it)
    }
  }

  // Resolves where a line breakpoint should be set in the VM. Source-mapped locations win at once.
  // Files under a Meteor app behind a remote host get no direct locations. On a Node inspector VM,
  // first-line regexp breakpoints are added for each remote URL. Files that take only
  // source-mapped breakpoints get none, and the result falls back to whole-line locations when
  // nothing resolved.
  fun getLocationsForBreakpoint(vm: Vm, breakpoint: XLineBreakpoint<*>): List<Location> {
    val position = breakpoint.sourcePosition
    if (position == null) {
      LOG.warn("Unable to set breakpoint with null position: " + breakpoint.fileUrl)
      return emptyList()
    }

    val file = position.file
    val hasSourceMappedLocation = Ref(false)
    val locations = lineBreakpointManager.getActualLocations(breakpoint, vm, null, (file as? VmScriptFile)?.script, outSourceMappedLocationFound = hasSourceMappedLocation)
    if (hasSourceMappedLocation.get()) {
      return locations
    }

    val finder = finder.delegate
    if (!isFilesOnlyInLocalFileSystem && finder is RemoteDebuggingFileFinder) {
      val parentDebuggableFileFinder = finder.parent as? DebuggableFileFinderImpl
      val authority = parentDebuggableFileFinder?.authority
      // This check applies only to remote hosts that are not the built-in web server.
      if (!authority.isNullOrEmpty() && !JsFileUtil.isOnBuiltInWebServerByAuthority(authority)) {
        // Not a "file://" URL and not built-in Web Server, so handle Meteor case
        val isMeteorScript = isMeteorClientScript(file)
        // A server script gets no locations. A possible client script also gets a first-line
        // breakpoint on any .js under /app/ of the same host, optionally followed by a query or
        // fragment.
        if (isMeteorScript != IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT) {
          if (isMeteorScript == IsMeteorScriptAnswer.MAYBE_METEOR_CLIENT_SCRIPT) {
            lineBreakpointManager.setMeteorAnyClientScriptBreakpointIfNeeded(vm, "https?://${authority}/app/.+\\.js([;?#!].*)?$")
          }
          return emptyList()
        }
      }
    }

    val remoteUrls = this.finder.getRemoteUrls(file)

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
        // With no resolved locations, the line is set, with column -1, at the local file path (a null
        // canonical path becomes an empty string) and at each remote URL of the file.
        (listOf(ScriptDebuggerUrls.newLocalFileUrl(position.file.canonicalPath ?: "")) + remoteUrls).map { Location(it, position.line, -1) }
      }
      else -> locations
    }
  }

  // Walks up from the file's directory looking for a .meteor marker. The directory that holds the
  // marker decides: if it is named server, the file is a server script, otherwise possibly a
  // client script. The walk ends at the file system root or when the next directory is the guessed
  // project directory, which is itself not checked.
  private fun isMeteorClientScript(file: VirtualFile): IsMeteorScriptAnswer {
    val projectDir = ProjectUtil.guessProjectDir(session.project)
    var dir = file.parent ?: return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
    do {
      if (dir.findChild(".meteor") != null) {
        return if (StringUtil.equals(dir.nameSequence, "server")) IsMeteorScriptAnswer.METEOR_SERVER_SCRIPT else IsMeteorScriptAnswer.MAYBE_METEOR_CLIENT_SCRIPT
      }
      dir = dir.parent ?: break
    }
    while (dir != projectDir)
    return IsMeteorScriptAnswer.NOT_A_METEOR_SCRIPT
  }

  // The system property, when set, overrides the file system based default.
  fun isUrlsCaseSensitive(): Boolean {
    // An empty property value or "true" in any case means case-sensitive, and any other set value
    // means insensitive. Without the property, URLs are case-sensitive only on a case-sensitive
    // file system and when files are not restricted to the local file system.
    return System.getProperty("js.debug.url.case.sensitive")?.let {
      it.isEmpty() || it.toBoolean()
    } ?: (SystemInfo.isFileSystemCaseSensitive && !isFilesOnlyInLocalFileSystem)
  }

  @Suppress("SpellCheckingInspection")
  protected open fun getBreakpointFileUrl(ideaUrl: String): Url? {
    return Urls.parseFromIdea(ideaUrl)
  }

  private enum class IsMeteorScriptAnswer {NOT_A_METEOR_SCRIPT, MAYBE_METEOR_CLIENT_SCRIPT, METEOR_SERVER_SCRIPT }

  // Name-based lookup is allowed only for scripts without a source map, so a mapped script is not
  // matched to an unrelated file of the same name.
  fun findFile(script: Script): VirtualFile? = findFile(script.url, script.sourceMap == null, script)

  // Maps a raw VM position to the source position shown to the user. Without a map, or without a
  // mapping for the position, it uses the script's own file at the raw line and column. Otherwise
  // it resolves the mapped source, through the finder, relative to the script's file, or as a VM
  // file built from embedded content. When all of these fail it falls back to the remote script
  // file.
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
    var urlForCreateFileByContent: Url? = sourceUrl
    if (file == null) {
      if (!sourceUrl.isInLocalFileSystem) {
        val sourcePath = sourceMap.getRawSource(mapping)
        // Only sources written as relative paths, such as ./src/a.ts, are looked up next to the
        // script's file. The URL is then dropped, because the file was found locally.
        if (sourcePath != null && sourcePath.firstOrNull() == '.') {
          file = findFile(script)?.parent?.findFileByRelativePath(sourcePath)
          urlForCreateFileByContent = null
        }
      }
      if (file == null) {
        val content = sourceMap.getSourceContent(mapping)
        if (content == null) {
          LOG.warn("Cannot find source file $sourceUrl, script ${script.url}")
          // When the map carries no content for the source, the result points into the generated
          // script at the raw position instead.
          return findRemoteFile(script, script.url)?.let { file ->
            createSourceInfo(null, rawFunctionName, file, line, column, script.url)
          }
        }
        else {
          urlForCreateFileByContent = sourceUrl
          // Builds an in-memory file from the content embedded in the map, so mapped sources can
          // be shown even when they exist nowhere on disk.
          file = createVmFile(sourceUrl, script, content, mapping.source)
        }
      }
    }

    return createSourceInfo(mapping.name, rawFunctionName, file, mapping.sourceLine, mapping.sourceColumn, urlForCreateFileByContent)
  }

  // Falls back to a file that represents the remote script when no local file matches.
  fun findFileOrCreateVm(script: Script) = findFile(script) ?: findRemoteFile(script, script.url)

  private fun createSourceInfo(
    sourceFunctionName: String?,
    rawFunctionName: String?,
    file: VirtualFile,
    sourceLine: Int,
    sourceColumn: Int,
    url: Url?,
  ): SourceInfo {
    // A remote file whose earlier download failed gets an asynchronous, non-recursive refresh.
    // This does not delay the result.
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

    // The mapped function name wins. Otherwise the raw VM name is normalized, and the result is
    // null when neither exists. The third value is passed as 0.
    return SourceInfo(file, line, sourceColumn, 0, sourceFunctionName ?: rawFunctionName?.let { normalizeMemberName(it) }, url)
  }

  // The first extension that returns a non-null name decides. Otherwise the literal "(anonymous
  // function)" becomes an empty string, and any other name goes through the overridable hook.
  fun normalizeMemberName(name: String): String {
    return JavaScriptDebugAware.EP_NAME.extensionList.asSequence()
      .map { it.beforeNormalizeMemberName(name) }
      .firstOrNull { it != null } ?: if ("(anonymous function)" == name) "" else normalizeMemberNameIfNotProcessedByDebugAware(name)
  }

  protected open fun normalizeMemberNameIfNotProcessedByDebugAware(name: String): String {
    return name
  }

  // falls back to the virtual file manager when the URL cannot be resolved by this process
  fun findFileOrAny(url: Url): VirtualFile? {
    var file = findFile(url, false)
    if (file == null) {
      file = VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm())
    }
    return file
  }

  // Child VMs report to the same listener as the main VM, so their pauses share one suspend
  // context.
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
    // When something is already paused, the new pause becomes another inactive thread of the
    // existing context, and that context is returned. Otherwise a new context is created with this
    // stack active and stored for later pauses and resumes.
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

  // Ignores empty, blob: and javascript: source map URLs. A data URI is decoded inline, with the
  // script URL as the base. Any other URL is made absolute against the script URL and then loaded.
  // A map that is found is stored on the script and in the preloaded list under the script URL.
  protected open fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? {
    if (sourceMapUrl.isNullOrEmpty() ||
        sourceMapUrl.startsWith("blob:") ||
        sourceMapUrl.startsWith("javascript:")) {
      return null
    }

    val sourceMap = if (URLUtil.isDataUri(sourceMapUrl)) {
      decodeSourceMap(null, loadFromDataUri(sourceMapUrl, script.url), script)
    }
    else {
      val parsedUrl = canonicalizeUrl(sourceMapUrl, script.url)
      findSourceMap(parsedUrl, this)
    }
    if (sourceMap != null) {
      script.sourceMap = sourceMap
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
    if (script1 !== script2) {
      val file1 = findFile(script1) ?: return false
      val file2 = findFile(script2) ?: return false
      if (file1 != file2 && file1.canonicalFile != file2.canonicalFile) {
        return false
      }
    }

    val rawLine1 = location1.line
    val rawLine2 = location2.line
    val sourceMap = script1.sourceMap ?: return rawLine1 == rawLine2
    return sourceMap.getSourceLineByRawLocation(rawLine1, location1.column) ==
           sourceMap.getSourceLineByRawLocation(rawLine2, location2.column)
  }

  // A custom step filter blocks stepping outright. Otherwise stepping is allowed when library
  // blackboxing is off or the code does not count as library code.
  private fun isSteppingAllowed(script: Script, sourceInfo: SourceInfo?): Boolean {
    val url = script.url
    if (matchesCustomStepFilter(url)) {
      return false
    }

    return disableDoNotStepIntoLibraries || checkLibraryStepCondition(script, sourceInfo)
  }

  // URLs with the vm scheme are never filtered. Other URLs are matched without their parameters,
  // in decoded form, against each computed filter.
  protected fun matchesCustomStepFilter(url: Url): Boolean {
    if ("vm" != url.scheme) {
      val customSteppingFilters = JavaScriptDebuggerSettings.getInstance().computedSteppingFilters
      if (customSteppingFilters.isNotEmpty()) {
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

  // True when library stepping is not suppressed in settings, or when the script is not a library
  // file.
  private fun checkLibraryStepCondition(script: Script, sourceInfo: SourceInfo?): Boolean {
    return !JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode ||
           !isLibraryFile(script, sourceInfo)
  }

  // Decides whether a pause in the script belongs to the breakpoint's file. A breakpoint without a
  // position, or a script that resolves to no file, counts as a match. For a local breakpoint
  // file, the script's map listing the file is enough. So is a webpack source such as
  // /./src/app.js whose remainder, src/app.js, ends the breakpoint file's path.
  protected fun isActualBreakFile(breakpoint: XBreakpoint<*>, script: Script): Boolean {
    val breakpointPosition = breakpoint.sourcePosition ?: return true
    val ideBreakpointFile = breakpointPosition.file
    if (ideBreakpointFile.isInLocalFileSystem) {
      val sourceMap = script.sourceMap
      if ((sourceMap?.findSourceIndex(ideBreakpointFile, isFilesOnlyInLocalFileSystem) ?: -1) >= 0) {
        return true
      }

      if (sourceMap != null) {
        for (source in sourceMap.sources) {
          if (hasWebpackScheme(source) && source.path.startsWith("/./") &&
              ideBreakpointFile.path.endsWith(source.path.substring(3))) {
            return true
          }
        }
      }
    }

    val file = findFile(script)
    return if (file == null) true else isScriptFileEquals(script, file, ideBreakpointFile, breakpointPosition.line)
  }

  // Tries, in order: identical files, then files equal through canonical (symlink-resolved) files,
  // then the script URL against the file's remote URLs ignoring parameters, and then the raw
  // locations of the expected line. A canonical-file match is also cached for the script URL.
  private fun isScriptFileEquals(script: Script, fileForScript: VirtualFile, expectedFile: VirtualFile, expectedLine: Int): Boolean {
    if (fileForScript == expectedFile) {
      return true
    }

    val scriptUrl = script.url
    if (fileForScript == expectedFile.canonicalFile || expectedFile == fileForScript.canonicalFile) {
      urlToFileCache.put(scriptUrl, expectedFile)
      return true
    }

    val expectedIdeUrls = finder.getRemoteUrls(expectedFile)
    if (Urls.equalsIgnoreParameters(scriptUrl, expectedIdeUrls, expectedFile.isCaseSensitive)) {
      return true
    }

    for (location in getRawLocations(null, expectedFile, expectedLine)) {
      if (Urls.equals(location.url, scriptUrl, expectedFile.isCaseSensitive, true)) {
        return true
      }
    }
    return false
  }

  /**
   * Native scripts, scripts under node_modules and internal node scripts are library files;
   * otherwise the project file index decides, and the result is cached per url.
   */
  open fun isLibraryFile(script: Script?, sourceInfo: SourceInfo? = null): Boolean {
    if (script?.type === Script.Type.NATIVE) {
      return true
    }
    val url = sourceInfo?.url ?: script!!.url
    if (url.path.contains("/node_modules/")) {
      return true
    }
    // Paths inside .asar archives are treated as project code. This check comes before the
    // internal Node script test.
    if (url.path.contains(".asar/")) {
      return false
    }
    if (url.looksLikeInternalNodeScript()) {
      return true
    }
    val isLibrary = urlToIsLibraryFile[url]
    if (isLibrary != null) {
      return isLibrary
    }

    val result = isLibraryFileUsingIndex(script = script, sourceFile = sourceInfo?.file)
    urlToIsLibraryFile.put(url, result)
    return result
  }

  private fun isLibraryFileUsingIndex(script: Script?, sourceFile: VirtualFile?): Boolean {
    // An unresolved file, or an in-memory file, is never treated as library code.
    val file = sourceFile ?: script?.let { findFile(it) } ?: return false
    if (file is LightVirtualFile) {
      return false
    }

    return ReadAction.compute<Boolean, RuntimeException> {
      try {
        val fileIndex = ProjectRootManager.getInstance(session.getProject()).fileIndex
        // walk up from an excluded file to its nearest non-excluded ancestor
        var current: VirtualFile? = file
        // Excluded directories are not library roots, so the check moves to the nearest ancestor
        // that is not excluded. Reaching the root without finding one gives false.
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
      // While indexes are not ready, the file counts as non-library. That answer is still cached
      // by isLibraryFile.
      return@compute false
    }
  }

  // Decodes given map text directly. Otherwise it loads the map from the local path in its URL, or
  // for remote maps from a sibling of the script's file named with .map appended, such as
  // app.js.map next to app.js. A missing file gives null, and an I/O error is logged and also
  // gives null.
  protected fun decodeSourceMap(sourceMapUrl: Url?, sourceMapData: CharSequence?, script: Script): SourceMap? {
    var sourceMapData = sourceMapData
    if (sourceMapData == null) {
      if (sourceMapUrl == null) {
        return null
      }
      val file: VirtualFile?
      if (sourceMapUrl.isInLocalFileSystem) {
        file = LocalFileFinder.findFile(sourceMapUrl.path)
      }
      else {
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
        LOG.error(e)
        return null
      }
    }

    // Relative sources resolve against the map URL, or the script URL when the map has none, and
    // that base is treated as a file.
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

  // The execution result's console is preferred. A real process otherwise gets a plain text
  // console attached to its output, and only a debugger without a process gets the interactive
  // JavaScript console.
  override fun createConsole(): ExecutionConsole {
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

  // Builds the JavaScript REPL console. It uses the web console when an HTML panel can be created
  // and the legacy editor console otherwise. Both variants share one execute handler and the
  // console printer, their execute actions are enabled only while a VM exists, and history is kept
  // under the js-debugger-repl type.
  open fun createLanguageConsoleView(): ConsoleView {
    val historyType = "js-debugger-repl"
    val language = JavascriptLanguage.INSTANCE
    // consoleCoroutineScope and consolePrinter are set when the process is built, before this runs.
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
      val legacyConsolePrinter = consolePrinter as LegacyConsolePrinter
      val helper = LanguageConsoleBuilder.MyHelper(session.getProject(), language.displayName + " Console", language) { sourceFile, project ->
        createConsolePsiFile(consoleExecuteActionHandler, sourceFile, project)
      }

      val gutterContentProvider = EditorConsoleGutterProvider(this, legacyConsolePrinter.lock, isLineRelationshipComputable())
      consoleView = JSConsoleView(legacyConsolePrinter.lock, helper, gutterContentProvider, this)
      action = ConsoleExecuteAction(consoleView, consoleExecuteActionHandler, Condition() { isConsoleHistoryEnabled(it) })
    }

    // Binds the execute shortcut to the console's editor component, so it fires only while that
    // editor has focus.
    action.registerCustomShortcutSet(action.getShortcutSet(), consoleView.getConsoleEditor().getComponent())
    ConsoleHistoryController(LanguageConsoleBuilder.MyConsoleRootType(historyType), null, consoleView).install()
    return consoleView
  }

  // A non-empty script id is looked up first and the URL is used as a fallback. The result is null
  // when neither finds a loaded script.
  fun getSourceInfo(vm: Vm, scriptId: String?, scriptUrl: String, functionName: String?, line: Int, column: Int): SourceInfo? {
    val scriptManager = vm.scriptManager
    var script = if (scriptId.isNullOrEmpty()) null else scriptManager.findScriptById(scriptId)
    if (script == null) {
      script = scriptManager.findScriptByUrl(scriptUrl)
    }

    return if (script == null) null else getSourceInfo(functionName, script, line, column)
  }

  override fun getEvaluator(): XDebuggerEvaluator? {
    val evaluator = super.getEvaluator()
    // With no frame-bound evaluator, the global evaluator is used once a VM exists, so the console
    // can evaluate while the program is running.
    return if (evaluator == null && checkCanPerformCommands()) getGlobalEvaluator() else evaluator
  }

  fun getGlobalEvaluator(): GlobalEvaluator {
    if (globalEvaluator == null) {
      globalEvaluator = GlobalEvaluator(debuggerViewSupport, connection)
    }
    return globalEvaluator!!
  }

  // Drops values the global evaluator holds, if one was ever created.
  suspend fun consoleCleared() {
    globalEvaluator?.clearValues()
  }

  // Maps the VM breakpoints hit in a pause to one IDE breakpoint. A run-to-cursor hit returns
  // null, so the pause is shown as a plain stop. A single IDE breakpoint behind a script-id target
  // is taken without a file check. Otherwise the first IDE breakpoint in the paused script's file
  // wins.
  protected fun processBreakpointsHit(context: SuspendContext<*>, script: Script, findSourceMap: ((Script) -> Unit)? = null): SyntheticSuspendBreakpointInfo? {
    for (breakpoint in context.breakpointsHit) {
      // First-line breakpoints trigger the source map lookup; they decide the suspend only for an
      // IDE breakpoint that shares them.
      if (lineBreakpointManager.isAnyFirstLineBreakpoint(breakpoint)) {
        processFirstLineBreakpoint(script, findSourceMap)
        if (lineBreakpointManager.isOnlyFirstLineBreakpoint(breakpoint)) continue
      }

      if (lineBreakpointManager.isRunToCursorBreakpoint(breakpoint)) {
        return null
      }
      else {
        val ideBreakpoints = lineBreakpointManager.getIdeBreakpoints(breakpoint)
        if (ideBreakpoints.size == 1) {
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

    // When nothing matched and no step is in progress, the VM is resumed and SKIP is returned.
    // During a step the pause is kept as the end of the step.
    if ((context.breakpointsHit.isNotEmpty() || context.hasUnresolvedBreakpointsHit) && lastStep == null) {
      // breakpoints were hit but none matched an IDE breakpoint, so resume
      resume(context.vm)
      return SyntheticSuspendBreakpointInfo.SKIP
    }
    else {
      return null
    }
  }

  // Loads the source map only when the script has none and a loader was given.
  private fun processFirstLineBreakpoint(script: Script, findSourceMap: ((Script) -> Unit)? = null) {
    if (script.sourceMap == null && findSourceMap != null) {
      findSourceMap(script)
    }
  }

  // Includes the main and child VMs that are attached, each followed by the workers of a WIP VM.
  override val collectVMs: List<Vm>
    get() {
    return (listOf(connection) + childConnections).mapNotNull { it.vm }.filter { it.attachStateManager.isAttached }
      .flatMap { vm -> listOf(vm) + (vm as? WipVm)?.workerManager?.workerList.orEmpty() }
  }

  // When the registry flag is on, which is the default, every queued pattern gets a first-line
  // breakpoint on the VM. This also runs for each child VM as it is added.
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

  // Resolves the script without name lookup, then keeps the line breakpoints whose position is in
  // that file. Reading all breakpoints needs a read action.
  private fun findLineBreakpointsForScript(script: Script): List<XLineBreakpoint<*>> {
    val file = findFile(script.url, false, script) ?: return emptyList()

    val breakpoints = ApplicationManager.getApplication().runReadAction(Computable {
      XDebuggerManager.getInstance(session.project).breakpointManager.allBreakpoints
    })
    return breakpoints.mapNotNull { breakpoint: XBreakpoint<*>? -> breakpoint as? XLineBreakpoint<*> }
      .filter { breakpoint: XLineBreakpoint<*> -> breakpoint.sourcePosition?.file == file }
  }

  // With hardReset, each breakpoint is moved to the line and column of its current VM breakpoints,
  // now in the new script. Otherwise a breakpoint already covered by a matching URL-regexp target
  // is left alone. Other breakpoints are set at their known locations, or at the whole line
  // (column -1) when the script has no map information and no locations.
  private fun updateBreakpointsInFileForScript(vm: Vm, script: Script, hardReset: Boolean) {
    val breakpointsInFile = findLineBreakpointsForScript(script)

    for (breakpoint in breakpointsInFile) {
      val vmBreakpoints = lineBreakpointManager.getVmBreakpoints(vm, breakpoint)
      val locations = vmBreakpoints.map { Location(script, it.line, it.column) }
      if (hardReset) {
        lineBreakpointManager.updateBreakpointLocations(vm, breakpoint, locations, true)
      }
      else {
        val targetExists = vmBreakpoints.any { vmBreakpoint ->
          val target = vmBreakpoint.target
          target is ScriptRegExpBreakpointTarget && matches(target.toString(), script.url)
        }
        if (!targetExists) {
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

  // Once the source is loaded, the breakpoints in the script's file are set again, because the
  // source may let the file be resolved.
  fun getScriptSource(script: Script): Promise<String> {
    val vm = script.vm
    val promise = vm.scriptManager.getSource(script)
    promise.onSuccess {
      updateBreakpointsInFileForScript(vm, script, false)
    }
    return promise
  }

  // Marks the patterns as needing an update and reapplies blackboxing to each attached VM
  // according to the library-stepping setting.
  fun stepFiltersUpdated() {
    for (vm in collectVMs) {
      patternsUpdateNeeded = true
      enableBlackboxing(JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode, vm)
    }
  }

  // Checks in a read action whether the paused top frame lies inside the expected function's code.
  // The frame's offset is the line's start plus the column, for example 120 + 8 = 128. The element
  // there must have the expected element as its nearest parent of the same class, and the script
  // must map to the element's file at its first line.
  protected open fun compareFunctions(expectedFunction: FunctionStepIntoVariant, topFrame: CallFrame, script: Script): Boolean {
    return ReadAction.compute<Boolean, RuntimeException>(ThrowableComputable {
      val element = expectedFunction.element
      if (!element.isValid()) {
        return@ThrowableComputable false
      }

      val containingFile = element.containingFile
      val expectedFile = containingFile.getVirtualFile()
      if (expectedFile == null) {
        return@ThrowableComputable false
      }
      val document = PsiDocumentManager.getInstance(containingFile.getProject()).getDocument(containingFile)
      if (document == null || document.lineCount <= topFrame.line) {
        return@ThrowableComputable false
      }

      val offset = document.getLineStartOffset(topFrame.line) + topFrame.column
      val elementAtOffset = containingFile.findElementAt(offset)
      if (element != PsiTreeUtil.getParentOfType(elementAtOffset, element.javaClass, false)) {
        return@ThrowableComputable false
      }

      val fileForScript = findFile(script)
      return@ThrowableComputable fileForScript != null &&
                                  isScriptFileEquals(
                                    script, fileForScript, expectedFile,
                                    document.getLineNumber(element.node.startOffset))
    })
  }

  // For a plugin that declares JavaScriptDebugAware extensions, FileUrlMapper extensions are
  // appended to that list, and the process counts as depending on the plugin. Without such
  // extensions the platform decides.
  override fun dependsOnPlugin(descriptor: IdeaPluginDescriptor): Boolean {
    if (descriptor !is IdeaPluginDescriptorImpl) {
      return false
    }

    val extensions = descriptor.extensions
    if (!extensions.isEmpty()) {
      val debugAware = extensions[JavaScriptDebugAware.EP_NAME.name] as? MutableList<Any?>
      val urlMappers = extensions[FileUrlMapper.EP_NAME.name] as List<Any?>?
      if (urlMappers != null && debugAware != null) {
        debugAware.addAll(urlMappers)
      }
      if (!debugAware.isNullOrEmpty()) {
        return true
      }
    }
    return super.dependsOnPlugin(descriptor)
  }

  private fun initConnectionStateListener(state: ConnectionState) {
    handleConnectionStateChanged(state)
  }

  private fun isConsoleExecuteEnabled(consoleView: LanguageConsoleView): Boolean {
    return checkCanPerformCommands()
  }

  private fun createConsolePsiFile(
    consoleExecuteActionHandler: JavaScriptDebuggerConsoleExecuteActionHandler,
    file: VirtualFile,
    project: Project,
  ): PsiFile {
    return JavaScriptConsolePsiFile(project, file, consoleExecuteActionHandler)
  }

  private fun isConsoleHistoryEnabled(consoleView: LanguageConsoleView): Boolean {
    return checkCanPerformCommands()
  }

  // Receives VM events for the main and every child connection, and turns pauses into session
  // stops, resumes or further steps.
  private inner class MyDebugEventListener(private val clientId: ClientId?) : DebugEventListener {
    override fun errorOccurred(@NlsContexts.NotificationContent errorMessage: String) {
      session.reportError(errorMessage)
    }

    override fun scriptsCleared() {
      sourceTabManager.clear()
    }

    /**
     * The source map is looked up before the one-line-evaluation check, so even skipped scripts
     * get their map stored. Other scripts then have their breakpoints moved through the map, or
     * set directly, before the script is shown in the source tab manager.
     */
    override fun scriptAdded(vm: Vm, script: Script) {
      val sourceMapData = findSourceMapBeforeAdd(vm, script, script.sourceMapUrl)
      if (isEvaluatedOneLineScript(script)) {
        return
      }
      if (sourceMapData != null) {
        sourceMapFound(vm, sourceMapData, script)
      }
      else {
        updateBreakpointsInFileForScript(vm, script, false)
      }
      sourceTabManager.addScript(script)
    }

    override fun scriptRemoved(script: Script) {
      sourceTabManager.removeScript(script)
    }

    /**
     * Changed content re-sets every breakpoint in the script's file at its existing line and
     * column.
     */
    override fun scriptContentChanged(newScript: Script) {
      updateBreakpointsInFileForScript(newScript.vm, newScript, true)
    }

    /**
     * Decides what to do with a pause. Break-on-first-statement pauses are resumed, and pauses
     * without a script are shown as they are. Exceptions go to the exception breakpoint handler.
     * Smart step into and the breakpoint matching may resume or keep stepping. What is left of a
     * step is filtered for library, native, unmapped and same-line code, and then the pause is
     * shown or handled as a breakpoint hit.
     */
    override fun suspended(context: SuspendContext<out CallFrame>) {
      ClientId.withClientId(clientId) {
        val vm = context.vm
        val previousSuspendContext = suspendContextView.get()
        // only the active VM may move the session's position
        val isInActiveVm = previousSuspendContext == null || previousSuspendContext.activeVm == vm
        val script = context.script
        // This pause was asked for only to stop on the first statement. It is resumed after the
        // script is handled.
        if (vm.breakpointManager.isBreakOnFirstStatement(context)) {
          if (script != null) {
            processFirstLineBreakpoint(script)
          }
          this@JavaScriptDebugProcess.resume(vm)
          return@withClientId
        }

        if (script == null) {
          setOverlay(context)
          val xSuspendContext = createSuspendContext(context, null)
          // Pauses in inactive VMs are added to the context as threads but do not move the
          // session's position.
          if (isInActiveVm) {
            session.positionReached(xSuspendContext)
          }
          return@withClientId
        }

        val callFrame = context.topFrame
        val sourceInfo = if (callFrame == null) null else getSourceInfo(callFrame.functionName, script, callFrame.line, callFrame.column)
        val exceptionData = context.exceptionData
        if (exceptionData != null) {
          // Exceptions thrown in library code are resumed when library stepping is suppressed.
          // Otherwise the handler looks for a matching exception breakpoint, and with none the VM
          // is resumed.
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
          // While a smart step into is in progress, a false result means the state machine has
          // already resumed, is stepping, or will re-enter this handler after an evaluation.
          if (!smartStepIntoState.processStepIntoFunction(vm, context, script)) {
            return@withClientId
          }
        }

        val syntheticSuspend = this@JavaScriptDebugProcess.getSyntheticSuspend(context, script)
        if (syntheticSuspend != null && syntheticSuspend.isSkipped) {
          return@withClientId
        }

        // A matched breakpoint in the active VM ends any step that was running.
        var breakpoint = syntheticSuspend?.breakpoint
        if (breakpoint != null && isInActiveVm) {
          lastStep = null
          lastCallFrame = null
        }
        val step = this@JavaScriptDebugProcess.lastStep
        val libraryFile = this@JavaScriptDebugProcess.isLibraryFile(script, sourceInfo)
        if (step != null) {
          returnValueManager.updateReturnValue(context)

          // Native scripts are skipped during steps unless the registry flag is turned off.
          if (script.type === Script.Type.NATIVE && Registry.`is`("js.debugger.skip.native.scripts", true)) {
            LOG.debug("Skip break because native script " + script.url)
            this@JavaScriptDebugProcess.resume(vm)
            return@withClientId
          }

          // Forced steps skip this check; otherwise the VM steps out of code where stepping is not
          // allowed (the VM did not skip it) and the step goes on where it returns. So does a step
          // over stopped by a first-line breakpoint in a callee: such a breakpoint ends no step.
          if (!isForceStep && !isSteppingAllowed(script, sourceInfo) ||
              step == StepAction.OVER && callFrame?.functionName != lastCallFrame?.functionName &&
              context.breakpointsHit.isNotEmpty() && context.breakpointsHit.all(lineBreakpointManager::isOnlyFirstLineBreakpoint)) {
            LOG.debug("Continue (" + step + ") out of " + script.url.toDecodedForm())
            vm.suspendContextManager.continueVm(StepAction.OUT)
            return@withClientId
          }

          if (lastCallFrame != null) {
            when (step) {
              StepAction.OVER, StepAction.IN -> {
                // A top frame in generated code with no source mapping repeats the same step. This
                // happens unless the step was forced.
                if (!isForceStep && isInTranspiledCode(script, callFrame)) {
                  if (LOG.isDebugEnabled) {
                    LOG.debug("Continue ($step), because transpiled code is not mapped (script: $script, top frame: $callFrame)")
                  }
                  this@JavaScriptDebugProcess.continueVm(vm, step)
                  return@withClientId
                }
                // With the registry flag on, a stop on the same source line as the last frame
                // repeats the step, unless a return value is being shown. lastCallFrame moves to
                // the new frame so the next pause is compared with it.
                if (Registry.`is`("js.debugger.step.over.skip.same.line", true) && isSameSourceLine(vm, lastCallFrame, callFrame) &&
                    (!returnValueManager.enabled || callFrame?.returnValue == null)) {
                  lastCallFrame = callFrame
                  this@JavaScriptDebugProcess.continueVm(vm, step)
                  return@withClientId
                }

                // Blackboxing follows the landing file. It is turned back on in project code and
                // turned off in library code. The latter happens only after a forced step while
                // library stepping is suppressed.
                if ((isForceStep && JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) || !libraryFile) {
                  this@JavaScriptDebugProcess.enableBlackboxing(!libraryFile, vm)
                }
                lastCallFrame = null
                isForceStep = false
              }
              // When the VM's step out is not reliable and the stop is still in a function of the
              // same name, the step out is repeated from this frame.
              StepAction.OUT -> if (!this@JavaScriptDebugProcess.isVmStepOutCorrect() && lastCallFrame!!.functionName == callFrame?.functionName) {
                lastCallFrame = callFrame
                this@JavaScriptDebugProcess.continueVm(vm, step)
                return@withClientId
              }
              // back out of library code entered by a forced step, plain steps skip it again
              else if (!libraryFile) this@JavaScriptDebugProcess.enableBlackboxing(true, vm)
              else -> {}
            }
          }
        }
        else if (breakpoint != null && JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
          this@JavaScriptDebugProcess.enableBlackboxing(!libraryFile, vm)
        }

        if (breakpoint == null) {
          this@JavaScriptDebugProcess.setOverlay(context)

          // Any run-to-cursor breakpoints are removed before a plain stop is shown.
          this@JavaScriptDebugProcess.lineBreakpointManager.clearRunToLocationBreakpoints(vm)
          session.positionReached(createSuspendContext(context, script))
        }
        else {
          // Marks the breakpoint as verified before its log expression is evaluated.
          session.setBreakpointVerified(breakpoint)
          this@JavaScriptDebugProcess.processBreakpointLogExpressionAndSuspend(breakpoint, createSuspendContext(context, script), context)
        }
      }
    }

    /**
     * Only this VM's threads are resumed. While other VMs stay paused, the views are rebuilt and
     * the session stays suspended. After the last one resumes, the shared context is dropped and
     * the session is resumed.
     */
    override fun resumed(vm: Vm) {
      ClientId.withClientId(clientId) {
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

    /**
     * A new child VM first gets the first-line pattern breakpoints. Then every enabled line
     * breakpoint whose type has a full JavaScript handler is set on it.
     */
    override fun childVmAdded(childVm: Vm) {
      beforeInitBreakpoints(childVm)
      processActiveBreakpoints { handler, breakpoint -> handler.manager.setBreakpoint(childVm, breakpoint) }
    }

    private fun processActiveBreakpoints(processor: (JSLineBreakpointHandler, XLineBreakpoint<*>) -> Unit) {
      val breakpointManager = XDebuggerManager.getInstance(session.getProject()).breakpointManager
      for (handler in breakpointHandlers) {
        if (handler is JSLineBreakpointHandler) {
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
      // A missing mapping and a mapping without a source index both give -1, which counts as
      // unmapped.
      val source = mappingEntry?.source ?: -1
      return source == -1
    }
  }

  // Only scriptId is a constructor property, so equality and hashing ignore the ranges.
  data class ScriptRanges(val scriptId: CharSequence) {
    val ranges: MutableList<Pair<Int, Int>> = ArrayList()
  }

  // A toggle that stores whether getter and setter functions are shown. It also rebuilds the views
  // of the current JavaScript debug session, if any.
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

  // Smart step into in several stages. The start stores the chosen function in a JavaScript
  // variable and steps in. Each later pause is matched statically, or at runtime against that
  // variable. A mismatch alternates between step in from the starting frame and step out of the
  // wrong callee, so the calls on the line are tried in turn. A match or a failure clears the
  // target and lets the pause be shown.
  inner class SmartStepIntoState {
    /**
     * The name of the JavaScript global variable that holds the target function during a smart
     * step into.
     */
    private val RUNTIME_TARGET_VARIABLE: @NonNls String = "__jb_debug_smart_step_into_target"

    @Volatile
    private var target: SmartStepIntoTarget? = null

    /**
     * Returns true when suspended should go on handling the pause, which happens with no smart
     * step active, on a match, or on a failure. Returns false when the VM has been told to
     * continue or when an evaluation will decide later.
     */
    fun processStepIntoFunction(vm: Vm, context: SuspendContext<out CallFrame>, script: Script): Boolean {
      val target = target
      if (target != null) {
        // Hitting a breakpoint other than a first-line one ends the smart step. The exception is a
        // breakpoint on the line the step started from while still in the initial frame, which is
        // not treated as arriving anywhere.
        if (context.breakpointsHit.any { !lineBreakpointManager.isOnlyFirstLineBreakpoint(it) }) {
          if (target.atInitialFrame) {
            val topFrame = context.topFrame
            if (topFrame == null || target.topFrameInitialLine != topFrame.getLine()) {
              return processMatch(context.topFrame)
            }
          }
          else {
            return processMatch(context.topFrame)
          }
        }

        val topFrame = context.topFrame ?: return smartStepIntoFailed("no top frame")

        if (compareFunctions(target.expectedFunction, topFrame, script)) {
          return processMatch(topFrame)
        }

        val functionName = topFrame.getFunctionName()
        // With no resolved target function and a named frame, the frame's function is compared
        // with the stored variable at runtime. For foo the test is (this && this.foo || foo) ==
        // __jb_debug_smart_step_into_target. When that comparison ends the smart step, suspended
        // is re-entered for this same pause.
        if (target.expectedFunction.runtimeMethodInfo == null && functionName != null) {
          // checks at runtime whether the current function is the one stored in the target variable
          topFrame.evaluateContext.evaluate("(this && this." + functionName + " || " + functionName + ") == " + RUNTIME_TARGET_VARIABLE)
            .onProcessed { currentMethodRuntimeInfo ->
              val need2Suspend = (currentMethodRuntimeInfo == null) || currentMethodRuntimeInfo.wasThrown || currentMethodRuntimeInfo.value.getValueString() != "true"
              if (need2Suspend) {
                val mismatchResult = processMismatch(target, topFrame, vm)
                if (mismatchResult) {
                  debugEventListener.suspended(context)
                }
              }
              else {
                val matchResult = processMatch(topFrame)
                if (matchResult) {
                  debugEventListener.suspended(context)
                }
              }
            }
          return false
        }
        return processMismatch(target, topFrame, vm)
      }

      return true
    }

    /**
     * In the starting frame, the frame and line must be unchanged, or the smart step fails;
     * otherwise it steps in. In a callee, still being in the starting frame means the step in
     * failed; otherwise it steps out. The flag then flips, so the next pause is judged from the
     * other side.
     */
    private fun processMismatch(target: SmartStepIntoTarget, topFrame: CallFrame, vm: Vm): Boolean {
      if (target.atInitialFrame) {
        if (target.topFrameEqualityObject != topFrame.getEqualityObject() || target.topFrameInitialLine != topFrame.getLine()) {
          return smartStepIntoFailed("initial frame lost")
        }

        continueVm(vm, StepAction.IN)
      }
      else {
        if (target.topFrameEqualityObject == topFrame.getEqualityObject()) {
          return smartStepIntoFailed("step into failed")
        }

        continueVm(vm, StepAction.OUT)
      }

      target.atInitialFrame = !target.atInitialFrame
      return false
    }

    /**
     * Clears the target and resets the JavaScript variable to undefined, so the function is not
     * kept alive by it. The pause is then shown.
     */
    private fun processMatch(topFrame: CallFrame?): Boolean {
      target = null
      topFrame?.evaluateContext?.evaluate("$RUNTIME_TARGET_VARIABLE = undefined")
      return true
    }

    /**
     * Ending the smart step returns true, so the pause is shown as an ordinary stop.
     */
    private fun smartStepIntoFailed(message: String): Boolean {
      target = null
      LOG.warn("Smart step into failed: $message")
      return true
    }

    /**
     * Needs both the top frame's equality object and the method expression text. The expression is
     * stored in the JavaScript variable and resolved to a function value, which is kept as
     * runtimeMethodInfo when it resolves. On success or failure the target is then recorded and a
     * step into starts. Without those values, it logs a warning and does a plain step into.
     */
    fun startStepInto(variant: FunctionStepIntoVariant, context: XSuspendContext?) {
      val suspendContextView = context as? SuspendContextView
      val topFrame = suspendContextView?.activeVm?.suspendContextManager?.context?.topFrame
      val equalityObject = topFrame?.getEqualityObject()
      if (equalityObject != null) {
        if (variant.methodExpression?.text != null) {
          topFrame!!.evaluateContext
            .evaluate("$RUNTIME_TARGET_VARIABLE = ${variant.methodExpression!!.text}")
            .thenAsync { f -> (f.value as? FunctionValue)?.resolve() ?: Promises.rejectedPromise<FunctionValue>() }
            .onError {}
            .then { variant.runtimeMethodInfo = it }
            .onProcessed{
              target = SmartStepIntoTarget(variant, equalityObject, topFrame.getLine(), false)
              lastCallFrame = null
              continueVm(suspendContextView!!.activeVm, StepAction.IN)
            }
          return
        }
      }

      LOG.warn("Smart step into failed: can't evaluate equality object")
      if (suspendContextView != null) {
        continueVm(suspendContextView.activeVm, StepAction.IN)
      }
    }

    fun isActive(): Boolean {
      return target != null
    }
  }

  // Holds the chosen variant, the identity and line of the starting frame, and whether the last
  // step went in from that frame.
  private class SmartStepIntoTarget(val expectedFunction: FunctionStepIntoVariant, val topFrameEqualityObject: Any, val topFrameInitialLine: Int, @Volatile var atInitialFrame: Boolean)

  // Routes the platform's smart step into to this process's state machine.
  private class SmartStepHandler(session: XDebugSession) : JavaScriptSmartStepIntoHandler(session) {
    override fun startStepInto(variant: FunctionStepIntoVariant, context: XSuspendContext?) {
      (mySession.getDebugProcess() as JavaScriptDebugProcess<*>).smartStepIntoState.startStepInto(variant, context)
    }

    /**
     * When library stepping is suppressed, variants whose function resolves to library code are
     * dropped. Results are added as each check completes, so the order may differ from the input.
     * Variants whose check fails are left out.
     */
    override fun computeStepIntoVariants(position: XSourcePosition): Promise<MutableList<FunctionStepIntoVariant?>?> {
      return super.computeStepIntoVariants(position).thenAsync { variantsList ->
        if (!JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode) {
          return@thenAsync Promises.resolvedPromise<MutableList<FunctionStepIntoVariant?>?>(variantsList)
        }
        val result: MutableList<FunctionStepIntoVariant?> = ArrayList()
        Promises.all(variantsList!!.map { variant ->
                       val methodExpressionText = variant!!.methodExpression?.text!!
                       isLibraryFunction(methodExpressionText).then { isLibrary ->
                         if (!isLibrary) {
                           result.add(variant)
                         }
                       }
                     }, result, true)
          .then<MutableList<FunctionStepIntoVariant?>?> { result }
      }
    }

    /**
     * Evaluates the expression in the active VM's top frame, resolves it to a function, finds the
     * function's script and asks isLibraryFile. It rejects when nothing is paused, when evaluation
     * throws, or when the value is not a function.
     */
    private fun isLibraryFunction(functionExpression: @NonNls String): Promise<Boolean> {
      val debugProcess =
        mySession.getDebugProcess() as JavaScriptDebugProcess<*>
      val activeContext = debugProcess.suspendContextView.get()
      if (activeContext == null) {
        return Promises.rejectedPromise()
      }
      val frame = activeContext.activeVm.suspendContextManager.context!!.topFrame!!
      return frame.evaluateContext.evaluate(functionExpression)
        .thenAsync({ res ->
                                    if (res.wasThrown) {
                                      return@thenAsync Promises.rejectedPromise<FunctionValue>()
                                    }
                                    ((res.value as? FunctionValue) ?: return@thenAsync Promises.rejectedPromise<FunctionValue>()).resolve()
                                  })
        .thenAsync({ functionValue -> activeContext.activeVm.scriptManager.getScript(functionValue!!) })
        .then({ debugProcess.isLibraryFile(it!!) })
    }
  }

  // A toggle for showing method return values. Its text is set on each update from the bundle.
  // Switching it enables or disables the current process's return value manager and stores the
  // setting.
  class WatchLastMethodReturnValueAction : ToggleAction("", JSDebuggerBundle.message("action.watches.method.return.value.description"), null),
                                           DumbAware {
    private val myText: @Nls String

    init {
      myText = JSDebuggerBundle.message("action.watches.method.return.value.enable")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
      super.update(e)
      val presentation = e.getPresentation()
      presentation.setEnabled(true)
      presentation.setText(myText)
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return JavaScriptDebuggerSettings.getInstance().isWatchReturnValues
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      val currentDebugProcess = getCurrentDebugProcess(e)
      if (currentDebugProcess != null) {
        currentDebugProcess.returnValueManager.enable(state)
      }
      JavaScriptDebuggerSettings.getInstance().isWatchReturnValues = state
    }

    private fun getCurrentDebugProcess(e: AnActionEvent): JavaScriptDebugProcess<*>? {
      return DebuggerUIUtil.getSession(e)?.getDebugProcess() as? JavaScriptDebugProcess<*>
    }
  }
}

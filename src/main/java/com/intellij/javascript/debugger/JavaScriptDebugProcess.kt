package com.intellij.javascript.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.debugger.console.ConsoleHtmlPanelProvider
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.ConsolePrinterImpl
import com.intellij.javascript.debugger.console.legacy.LegacyConsolePrinter
import com.intellij.javascript.debugger.locationResolving.JSLocationResolver
import com.intellij.javascript.debugger.scripts.SourceTabManager
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.socketConnection.ConnectionState
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.ui.XDebugTabLayouter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.LazyThreadSafetyMode
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.NodeWipVm

/**
 * Base for JS debug processes. It owns the VM connection, subscribes to its state and debug events
 * at construction, and routes every stepping command to one VM.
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
  @Volatile
  var lastStep: StepAction? = null

  @Volatile
  protected var lastCallFrame: CallFrame? = null

  @Volatile
  protected var isForceStep: Boolean = false

  @Volatile
  protected var disableDoNotStepIntoLibraries: Boolean = false

  private val urlToFileCache: ConcurrentMap<Url, VirtualFile> = ConcurrentHashMap()

  private val connectedListenerAdded = AtomicBoolean()
  private val breakpointsInitiated = AtomicBoolean()
  private val childConnections: MutableList<VmConnection<*>> = CopyOnWriteArrayList()
  internal val sourceTabManager = SourceTabManager(this)
  private val smartStepIntoState = SmartStepIntoState()

  protected val libraryPatterns: MutableList<Regex> = mutableListOf(
    Regex(""".*/node_modules/.*"""),
    Regex("""http://.*/webpack/.*"""),
    Regex(""".*:///webpack/.*"""),
  )
  protected val blackBoxedScripts: ConcurrentList<ScriptRanges> = ContainerUtil.createConcurrentList()
  protected var patternsUpdateNeeded: Boolean = false

  private val exceptionBreakpointHandler = ChromeExceptionBreakpointHandler(this)
  /**
   * Built on first getBreakpointHandlers call. The NONE mode has no locking, so the first access
   * must not race with another thread.
   */
  private val _breakpointHandlers by lazy(LazyThreadSafetyMode.NONE) { createBreakpointHandlers() }
  private val _smartStepIntoHandler = SmartStepHandler(session)
  private val _editorsProvider = JSDebuggerEditorsProvider()

  private val isStopped = AtomicBoolean()

  protected open fun createLineBreakpointManager(): JavaScriptLineBreakpointManager =
    JavaScriptLineBreakpointManager(this)

  /**
   * The open factory runs during base construction, so an override must not read its own
   * subclass's fields.
   */
  protected val lineBreakpointManager: JavaScriptLineBreakpointManager = createLineBreakpointManager()

  private var globalEvaluator: GlobalEvaluator? = null

  @ApiStatus.Internal
  val sessionScope: CoroutineScope = JSDebuggerCoroutineScopeHolder.createChildScope(session.project, "JSDebuggerSession")
  private val consoleCoroutineScope = JSDebuggerCoroutineScopeHolder.createChildScope(session.project, "ConsolePrinter")
  val consolePrinter: ConsolePrinter = configureConsolePrinter().let {
    if (ConsoleHtmlPanelProvider.webConsoleAvailable)
      ConsolePrinterImpl(consoleCoroutineScope, this, it)
    else
      LegacyConsolePrinter(this, it)
  }
  val debuggerViewSupport: JavaScriptDebuggerViewSupport
  var elementsInspectorEnabled: Boolean = false
  private var layouter: XDebugTabLayouter? = null
  private val urlToIsLibraryFile = ConcurrentHashMap<Url, Boolean>()

  val preloadedSourceMaps: PreloadedSourceMapList = JSLocationResolver.getInstance().getPreloadedSourceMapList(this)
  open val isFilesOnlyInLocalFileSystem: Boolean = false

  @Volatile
  var scriptsCanBeReloaded: Boolean = false

  /**
   * The client id current at construction is captured for the event listener.
   */
  private val debugEventListener: DebugEventListener = MyDebugEventListener(ClientId.currentOrNull)
  private val firstLineBreakpointPatterns: SmartList<String> = SmartList()

  private val suspendContextView = AtomicReference<JavaScriptSuspendContext>()
  protected open val returnValueManager: JSReturnValueManager = JSReturnValueManager()

  val finder: JSCachingFileFinder = JSCachingFileFinder(finder)

  init {
    // Later code casts the session to XDebugSessionImpl, so any other session type fails here with
    // IllegalArgumentException.
    require(session is XDebugSessionImpl)

    LOG.info("Initializing JS debug process for session ${session.id}")

    if (executionResult is DefaultExecutionResult) {
      (session as XDebugSessionImpl).addRestartActions(*executionResult.restartActions)
    }

    // This registers a callback to an open method before subclass fields are initialized. An
    // override that runs on an early state change may see those fields unset.
    @Suppress("LeakingThis")
    connection.stateChanged { handleConnectionStateChanged(it) }

    if (LOG.isDebugEnabled) {
      LOG.debug("FileFinder: ${this.finder}", null)
    }

    connection.addDebugListener(debugEventListener)
    session.setPauseActionSupported(true)
    debuggerViewSupport = createDebuggerViewSupport()
    session.addSessionListener(object : XDebugSessionListener {
      override fun stackFrameChanged() {
        val suspendContext = suspendContextView.get()
        // Views are rebuilt only when setActiveThread reports that the active thread actually
        // changed.
        if (suspendContext != null && suspendContext.setActiveThread(session.currentStackFrame)) {
          session.rebuildViews()
        }
      }

      override fun sessionResumed() {
        val suspendContext = suspendContextView.get()
        if (suspendContext != null) {
          // After resuming the current thread, any thread still paused is reported again so the
          // session stays on a suspended position.
          suspendContext.resumeCurrentThread()
          if (suspendContext.hasPausedThreads()) {
            session.positionReached(suspendContext)
          }
        }
      }
    })

    // File mappings are applied last, after all listeners are attached.
    this.finder.setFileMappings(JSLocationResolver.getInstance().getFileMappings(session))
  }

  private var beforeStopAction: () -> Promise<*> = { resolvedPromise() }

  fun setLayouter(value: XDebugTabLayouter) {
    layouter = value
  }

  open val isV8Inspector: Boolean
    get() = mainVm is NodeWipVm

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

  final override fun getMainVm(): Vm? {
    return connection.vm
  }

  final override fun getActiveOrMainVm(): Vm? {
    // Uses the VM of the selected execution stack when it is an ExecutionStackView, otherwise the
    // main VM.
    return session.suspendContext?.activeExecutionStack
      ?.let { (it as? ExecutionStackView)?.suspendContext?.vm }
           ?: mainVm
  }

  final override fun checkCanPerformCommands(): Boolean {
    return activeOrMainVm != null
  }

  fun getVm(context: XSuspendContext?): Vm {
    // Throws NullPointerException when the context has no active VM and the connection has no VM
    // yet.
    return (context as? SuspendContextView)?.activeVm ?: mainVm!!
  }

  final override fun startStepOver(context: XSuspendContext?) {
    val vm = getVm(context)
    // The top frame is recorded before continuing so the stepping logic can compare it with the
    // frame reached next.
    updateLastCallFrame(vm)
    continueVm(vm, StepAction.OVER)
  }

  final override fun startForceStepInto(context: XSuspendContext?) {
    // Force step into sets the flag and turns blackboxing off before stepping, so library code is
    // entered too.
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

  protected open fun isVmStepOutCorrect(): Boolean {
    return true
  }

  override fun resume(context: XSuspendContext?) {
    continueVm(getVm(context), StepAction.CONTINUE)
  }

  protected open fun handleConnectionStateChanged(state: ConnectionState) {
    when (state.status) {
      ConnectionStatus.DISCONNECTED,
      ConnectionStatus.DETACHED -> {
        // Only a DETACHED connection with a real process handler detaches the process.
        // DISCONNECTED simply stops the session.
        if (state.status == ConnectionStatus.DETACHED && realProcessHandler != null) {
          processHandler.detachProcess()
        }
        session.stop()
      }

      ConnectionStatus.CONNECTION_FAILED -> {
        // Without a link listener from the state, links in the message open through the browser
        // listener.
        session.reportMessage(
          state.message,
          MessageType.ERROR,
          state.messageLinkListener ?: BrowserHyperlinkListener.INSTANCE)
        session.stop()
      }

      else -> {
        // Any other status only refreshes the views.
        session.rebuildViews()
      }
    }
  }
}

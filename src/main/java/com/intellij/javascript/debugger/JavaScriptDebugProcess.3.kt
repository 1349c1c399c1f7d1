package com.intellij.javascript.debugger

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.javascript.debugger.statistics.JSDebuggerStatsCollector
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.XDebugSessionImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.asDeferred
import org.jetbrains.concurrency.await
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.connection.VmConnection
import java.util.concurrent.atomic.AtomicBoolean

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(
  session: XDebugSession,
  fileUrlMapper: JavaScriptDebugServerSideFileUrlMapper,
  val connection: C,
) : XDebugProcess(session), MultiVmDebugProcess, Disposable {

  private val childConnections: kotlin.collections.MutableList<org.jetbrains.debugger.connection.VmConnection<*>> = mutableListOf()

  private val isStopped = AtomicBoolean()

  private val lineBreakpointManager = JavaScriptLineBreakpointManager(this)

  @ApiStatus.Internal
  val sessionScope: CoroutineScope = CoroutineScope(SupervisorJob())

  private val finder = JSCachingFileFinder(fileUrlMapper)

  // Runs only once: shuts down the console, optionally removes breakpoints, closes connections and disposes everything.
  private suspend fun actualStop() {
    // The flag flips only once, so a repeated or concurrent stop returns here and teardown never
    // runs twice.
    if (!isStopped.compareAndSet(false, true)) {
      return
    }

    LOG.info("Stopping JS debug process for session " + (session as XDebugSessionImpl).id)
    JSDebuggerStatsCollector.logSessionFinished(this)

    val consoleView = getJSConsoleView(false)
    if (consoleView is LanguageConsoleView) {
      // Each step logs its own failure, so one failing step does not skip the rest of the
      // teardown.
      LOG.runAndLogException {
        withContext(Dispatchers.EDT) {
          consoleView.isEditable = false
        }
      }
    }

    val vm = mainVm
    if (isRemoveAllBreakpointsOnStop() && vm != null) {
      LOG.runAndLogException {
        // Breakpoints are removed before the connection is closed, while the VM can still receive
        // the requests.
        lineBreakpointManager.removeAllBreakpoints(vm).await()
      }
    }

    LOG.runAndLogException {
      closeConnection()
    }

    Disposer.dispose(connection)
    sessionScope.cancel("Debug process stopped")
    Disposer.dispose(this)
  }

  /**
   * Detaches and closes the main connection together with all child connections and waits until all of them are closed.
   */
  protected suspend fun closeConnection() {
    // The child list is read and changed only on the EDT. The main connection is added so it
    // closes together with the children.
    val childConnectionPromises = withContext(Dispatchers.EDT) {
      childConnections.add(connection)
      childConnections.map { it.detachAndClose().asDeferred() }
    }

    childConnectionPromises.awaitAll()
  }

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
          // The source is read only after its promise has succeeded, so a zero timeout never
          // blocks the caller.
          sourceContent = sourcePromise.blockingGet(0)
        }
      }
    }

    return finder.findFile(url, session.project, findByName, sourceContent, script)
  }

  protected open fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? =
    processBreakpointsHit(context, script)
}

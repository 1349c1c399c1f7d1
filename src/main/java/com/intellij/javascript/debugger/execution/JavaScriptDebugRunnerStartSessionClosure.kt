/*
 * The browser is looked up by id only when the closure runs. The engine creates the process from
 * that browser, the file finder and the URL, and the result is the session's run content
 * descriptor.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/** Starts the debug session (on the UI thread) whose process the engine creates for the browser and URL. */
internal class JavaScriptDebugRunnerStartSessionClosure(
  private val environment: ExecutionEnvironment,
  private val debugEngine: JavaScriptDebugEngine,
  private val browserId: UUID,
  private val fileFinder: DebuggableFileFinder,
  private val url: Url,
) : suspend (CoroutineScope) -> RunContentDescriptor? {
  override suspend fun invoke(scope: CoroutineScope): RunContentDescriptor? {
    // If no browser has this id any more, the run ends without a session and returns null.
    val browser = WebBrowserManager.getInstance().findBrowserById(browserId.toString()) ?: return null
    // The manager calls the starter with the new session, so the process is created only once that
    // session exists.
    return XDebuggerManager.getInstance(environment.project).startSession(environment, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess = debugEngine.createDebugProcess(session, browser, fileFinder, url)
    }).runContentDescriptor
  }
}

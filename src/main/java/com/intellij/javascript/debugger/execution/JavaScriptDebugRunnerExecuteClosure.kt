/*
 * Decides what running a JavaScript debug configuration does. With the Run executor it only opens
 * the configured URL in the chosen browser and yields no run content. Otherwise it asks the runner
 * to start a debug session for that browser and engine and returns the session's descriptor.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/** Body of [JavaScriptDebugRunner.execute]: the Run executor opens the page without a debugger, the Debug executor starts a session. */
internal class JavaScriptDebugRunnerExecuteClosure(
  private val isRun: Boolean,
  private val project: Project,
  private val configuration: JavaScriptDebugConfiguration,
  private val browserId: UUID,
  private val runner: JavaScriptDebugRunner,
  private val environment: ExecutionEnvironment,
  private val debugEngine: JavaScriptDebugEngine,
) : suspend (CoroutineScope) -> RunContentDescriptor? {
  override suspend fun invoke(scope: CoroutineScope): RunContentDescriptor? {
    if (isRun) {
      // getUri must be non-null here; the !! throws otherwise.
      BrowserLauncher.instance.browse(configuration.getUri()!!, WebBrowserManager.getInstance().findBrowserById(browserId.toString()), project)
      return null
    }
    return runner.startSession(project, environment, debugEngine, browserId, true)
  }
}

/*
 * Runs JavaScript debug configurations under both the Run and the Debug executor. execute resolves
 * the debug engine and a browser id, then runs JavaScriptDebugRunnerExecuteClosure, which is given
 * this runner, in the project's coroutine scope and hands back its result as a Promise.
 * startSession builds a file finder from the configuration's URI and switches to the EDT to run
 * JavaScriptDebugRunnerStartSessionClosure. findEngineAndBrowser turns a configured browser id,
 * name or engine id into an engine and browser pair, falling back to defaults when nothing
 * matches.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunConfigurationWithSuppressedDefaultDebugAction
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.createUrlToLocalMap
import com.intellij.javascript.debugger.engines
import com.intellij.javascript.debugger.findByBrowserIdOrNameOrEngineId
import com.intellij.javascript.debugger.toPromise
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.util.Urls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.Promise
import java.util.UUID

internal open class JavaScriptDebugRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Profiles of any other type are refused for every executor.
    if (profile !is JavaScriptDebugConfiguration) {
      return false
    }
    // A configuration can opt out of the Debug or the Run action by implementing the matching
    // suppression interface; any other executor id falls through to false.
    when (executorId) {
      ToolWindowId.DEBUG -> return profile !is RunConfigurationWithSuppressedDefaultDebugAction
      ToolWindowId.RUN -> return profile !is RunConfigurationWithSuppressedDefaultRunAction
    }
    return false
  }

  override fun getRunnerId(): String = "JavascriptDebugRunner"

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
    val configuration = environment.runProfile as JavaScriptDebugConfiguration
    val isRun = environment.executor.id == ToolWindowId.RUN
    val project = environment.project
    // The engine of the chosen browser (or engine id), as the browser id below is found.
    val debugEngine = findEngineAndBrowser(configuration.engineId).first
    // A missing browser id throws here, before any coroutine starts, so the error comes from
    // execute itself and not from a rejected promise.
    val browserId = browserIdOrNull(configuration) ?: throw ExecutionException(JSDebuggerBundle.message("javascript.debugger.could.not.find.debuggable.browser"))
    // The async work runs in the scope owned by the project-level service, and toPromise adapts
    // the resulting Deferred to the Promise that AsyncProgramRunner expects.
    return project.service<JavaScriptDebugRunnerCoroutineScope>().cs.async(
      block = JavaScriptDebugRunnerExecuteClosure(isRun, project, configuration, browserId, this, environment, debugEngine)
    ).toPromise()
  }

  internal suspend fun startSession(project: Project,
                                    environment: ExecutionEnvironment,
                                    debugEngine: JavaScriptDebugEngine,
                                    browserId: UUID,
                                    allowSourceMapHeavyProcessing: Boolean): RunContentDescriptor? {
    val configuration = environment.runProfile as JavaScriptDebugConfiguration
    // The configuration must have a URI; a null one throws NullPointerException at this point.
    val url = Urls.newFromIdea(configuration.getUri()!!)
    val defaultFileFinder = DebuggableFileFinderImpl(project, url)
    defaultFileFinder.setAllowSourceMapHeavyProcessing(allowSourceMapHeavyProcessing)
    // Local-file URLs are resolved by the default finder alone; any other URL uses a
    // RemoteDebuggingFileFinder built from the configuration's URL mappings and backed by the
    // default finder.
    val fileFinder: DebuggableFileFinder =
      if (url.isInLocalFileSystem) {
        defaultFileFinder
      }
      else {
        val remoteDebuggingFileFinder = RemoteDebuggingFileFinder(createUrlToLocalMap(configuration.mappings), defaultFileFinder)
        // The wrapper gets the same source-map flag as the default finder it is built over.
        remoteDebuggingFileFinder.setAllowSourceMapHeavyProcessing(allowSourceMapHeavyProcessing)
        remoteDebuggingFileFinder
      }
    // Session creation is switched onto the EDT, and the descriptor it produces becomes this
    // method's result.
    return withContext(Dispatchers.EDT,
                       JavaScriptDebugRunnerStartSessionClosure(environment, debugEngine, browserId, fileFinder, url))
  }

  companion object {
    /**
     * Resolution order: a direct browser id or name match returns its pair at once, then an engine
     * match on id, name or engine id; failing both, the first browser passing BROWSER_CONDITION
     * with its engine, otherwise the first known engine. A null argument skips the first two
     * steps.
     */
    fun findEngineAndBrowser(browserIdOrNameOrEngineId: String?): Pair<JavaScriptDebugEngine, WebBrowser> {
      val info = browserIdOrNameOrEngineId?.let {
        JavaScriptDebugEngine.findByBrowserIdOrName(it)
      }
      if (info != null) {
        return info
      }
      var debugEngine: JavaScriptDebugEngine? = browserIdOrNameOrEngineId?.let { findByBrowserIdOrNameOrEngineId(it) }
      if (debugEngine == null) {
        // With no match, for example a null setting, the first browser that passes the settings
        // editor's condition becomes the default.
        val browsers = WebBrowserManager.getInstance().getBrowsers(JavaScriptDebugSettingsEditor.BROWSER_CONDITION)
        val defaultBrowser = browsers.firstOrNull()
        if (defaultBrowser != null) {
          debugEngine = JavaScriptDebugEngine.findByBrowser(defaultBrowser)
          return Pair.create(debugEngine, defaultBrowser)
        }
        // engines.first() throws NoSuchElementException if no engines are registered.
        debugEngine = engines.first()
      }

      // The engine's own browser is preferred; otherwise the first browser of the engine's family
      // is used.
      val browser = debugEngine.browser ?: WebBrowserManager.getInstance().getFirstBrowser(debugEngine.browserFamily)
      return Pair.create(debugEngine, browser)
    }
  }
}

/*
 * An engine pairs an id with a browser family and creates the debug process for a session. The
 * lookups find an engine by engine id, by family name, or by a configured browser's id or name,
 * and always pick the engine through the browser family. The only engine listed is the Chrome one,
 * which opens the page URL on a new local VM connection before passing it to its process.
 */
package com.intellij.javascript.debugger

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.openapi.util.Pair
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import kotlinx.coroutines.Deferred
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise

abstract class JavaScriptDebugEngine(val id: String, val browserFamily: BrowserFamily) {
  /**
   * By default an engine has no fixed browser of its own.
   */
  open val browser: WebBrowser? get() = null

  abstract fun createDebugProcess(session: XDebugSession, browser: WebBrowser, fileFinder: DebuggableFileFinder, url: Url): XDebugProcess

  companion object {
    fun findByBrowserIdOrName(idOrName: String): Pair<JavaScriptDebugEngine, WebBrowser>? {
      // Browser ids must match exactly, while names are compared ignoring case; the result is null
      // when no browser or no engine of that family is found.
      val browser = WebBrowserManager.getInstance().browsers.find { it.id.toString() == idOrName || it.name.equals(idOrName, true) } ?: return null
      return engines.find { it.browserFamily == browser.family }?.let { Pair.create(it, browser) }
    }

    /**
     * first throws when no engine handles the browser's family.
     */
    fun findByBrowser(browser: WebBrowser): JavaScriptDebugEngine = engines.first { it.browserFamily == browser.family }
  }
}

/** Debugs a page in a locally started headless Chromium. */
object ChromeDebugEngine : JavaScriptDebugEngine("chrome", BrowserFamily.CHROME) {
  override fun createDebugProcess(session: XDebugSession, browser: WebBrowser, fileFinder: DebuggableFileFinder, url: Url): XDebugProcess =
    ChromeDebugProcess(session, fileFinder, ChromeLocalVmConnection(browser.path).also { it.open(url.toExternalForm()) })
}

val engines: List<JavaScriptDebugEngine> = listOf(ChromeDebugEngine)

/**
 * The engine id or family name is tried first, ignoring case; only then are configured browsers
 * searched by id or name.
 */
fun findByBrowserIdOrNameOrEngineId(idOrName: String): JavaScriptDebugEngine? =
  engines.find { it.id.equals(idOrName, true) || it.browserFamily.name.equals(idOrName, true) } ?: JavaScriptDebugEngine.findByBrowserIdOrName(idOrName)?.first

/**
 * Adapts a coroutine Deferred to the Promise type used by the debugger code.
 */
fun <T> Deferred<T>.toPromise(): Promise<T> = asPromise()

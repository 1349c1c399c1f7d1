/*
 * Runs JavaScript debug configurations end to end through the registered program runner. It covers
 * a debugged page stopping at a breakpoint with statistics logged on stop, and the web console
 * rendering page logs. It also covers a plain run that only opens the page and the error when no
 * debuggable browser exists. Global state that a test changes is restored in finally: a system
 * property, the browser path and spawned browser processes.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.javascript.debugger.DebugSessionTestBase
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.console.ConsoleHtmlPanel
import com.intellij.javascript.debugger.console.WebConsoleHistoryView
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.openapi.extensions.ExtensionPointName
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JavaScriptDebugRunnerTest : DebugSessionTestBase() {
  /**
   * Picks the one registered runner that accepts the executor for a configuration of uri, runs it
   * with an empty state and blocks up to 60 seconds for the descriptor; single throws unless
   * exactly one runner matches.
   */
  private fun run(executor: Executor, uri: String): RunContentDescriptor? {
    val configuration = JavaScriptDebugConfiguration(project, uri)
    val runner = ExtensionPointName<AsyncProgramRunner<*>>("com.intellij.programRunner").extensionList.single { it.canRun(executor.id, configuration) }
    return runner.execute(ExecutionEnvironment(executor, configuration, project), object : RunProfileState {}).blockingGet(60_000)
  }

  /**
   * Writes page.html loading app.js and returns the app.js file, where breakpoints go.
   */
  private fun page(script: String) = file("page.html", "<script src=\"app.js\"></script>").let { file("app.js", script) }

  @Test
  fun debuggedPageReachesBreakpointAndSessionEndIsRecorded() {
    lineBreakpoint(page("setInterval(function tick() {\n  var n = 1\n}, 100)\n"), 1)
    debugPage()
    waitForPause("app.js:2")
    session.stop()
    // Stopping the session must log at least one event in the javascript.debugger group.
    waitFor { EventLogGroup.log.any { it.first == "javascript.debugger" } }
  }

  @Test
  fun webConsoleShowsPageLog() {
    System.setProperty("js.debugger.webconsole", "true")
    try {
      page("setInterval(() => console.log('hello from page', {code: 7}, document.body), 200)\n")
      // Overwrites the page so its body holds a p element, which the logged document.body expands
      // to.
      file("page.html", "<p>hi</p><script src=\"app.js\"></script>")
      debugPage()
      val view = (session.consoleView as WebConsoleView).historyView
      // findText waits for the page's answer and can't be cancelled: it runs outside the timed wait
      fun shows(text: String) = runBlocking { withTimeoutOrNull(5_000) { CoroutineScope(Dispatchers.Default).async { view.findText(text, true) }.await() } } == true
      waitFor { shows("hello from page") }
      // Objects and elements expand in the rendered page: the object to its properties, the body to its child element.
      val panel = WebConsoleHistoryView::class.java.getDeclaredField("htmlPanel").apply { isAccessible = true }.get(view) as ConsoleHtmlPanel
      // Each retry clicks every node head not yet expanded, so nodes printed by later intervals
      // are expanded too, until both the object's property and the paragraph show.
      waitFor {
        panel.executeScript("document.querySelectorAll('.node:not(.expanded) > .node-head').forEach(h => h.click())")
        shows("code = 7") && shows("<p>")
      }
    }
    finally {
      System.clearProperty("js.debugger.webconsole")
    }
  }

  @Test
  fun runOpensPageWithoutDebugger() {
    val requested = CountDownLatch(1)
    // A loopback server on a free port; its handler answers every path with a short page and
    // counts down on each request.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<p>page</p>".toByteArray()) }; requested.countDown() }
    server.start()
    try {
      // The RUN executor returns no content descriptor, yet the page is still requested from the
      // server.
      assertNull(run(Executor.RUN, "http://127.0.0.1:${server.address.port}/"))
      assertTrue(requested.await(60, TimeUnit.SECONDS))
      assertNull(manager.currentSession)
    }
    finally {
      server.stop(0)
      // Destroys browser processes launched by the run, their descendants first.
      BrowserLauncher.instance.processes.forEach { p -> p.descendants().forEach { it.destroy() }; p.destroy() }
    }
  }

  @Test
  fun noDebuggableBrowserGivesBundleMessage() {
    // Expects exactly one configured browser; its path is broken to force the failure and restored
    // afterwards.
    val chrome = WebBrowserManager.getInstance().browsers.single()
    val path = chrome.path
    chrome.path = "/nonexistent/chromium"
    try {
      val e = assertThrows(ExecutionException::class.java) { run(Executor.DEBUG, "about:blank") }
      // The exception carries the bundle message.
      assertEquals(JSDebuggerBundle.message("javascript.debugger.could.not.find.debuggable.browser"), e.message)
    }
    finally {
      chrome.path = path
    }
  }
}

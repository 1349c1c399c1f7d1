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
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JavaScriptDebugRunnerTest {
  private val dir = Files.createTempDirectory("page").toFile()
  private val project = ProjectImpl(dir.toPath())
  private val manager = XDebuggerManager.getInstance(project)

  private fun run(executor: Executor, uri: String): RunContentDescriptor? {
    val configuration = JavaScriptDebugConfiguration(project, uri)
    val runner = ExtensionPointName<AsyncProgramRunner<*>>("com.intellij.programRunner").extensionList.single { it.canRun(executor.id, configuration) }
    return runner.execute(ExecutionEnvironment(executor, configuration, project), object : RunProfileState {}).blockingGet(60_000)
  }

  private fun page(script: String): File {
    File(dir, "page.html").writeText("<script src=\"app.js\"></script>")
    return File(dir, "app.js").apply { writeText(script) }
  }

  private fun waitFor(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(200)
    assertTrue(check())
  }

  private fun debug(check: (XDebugSession) -> Boolean) {
    assertTrue(run(Executor.DEBUG, "file://${File(dir, "page.html").path}") != null)
    val session = manager.currentSession!!
    try {
      waitFor { check(session) }
    }
    finally {
      session.stop()
    }
  }

  @Test
  fun debuggedPageReachesBreakpointAndSessionEndIsRecorded() {
    val script = page("setInterval(function tick() {\n  var n = 1\n}, 100)\n")
    manager.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), LocalFileSystem.getInstance().findFileByPath(script.path)!!, 1, null)
    debug { it.currentPosition?.let { p -> "${p.file.name}:${p.line}" } == "app.js:1" }
    waitFor { EventLogGroup.log.any { it.first == "javascript.debugger" } }
  }

  @Test
  fun webConsoleShowsPageLog() {
    System.setProperty("js.debugger.webconsole", "true")
    try {
      page("setInterval(() => console.log('hello from page'), 200)\n")
      debug { session ->
        runBlocking { withTimeoutOrNull(5_000) { (session.consoleView as WebConsoleView).historyView.findText("hello from page", true) } } == true
      }
    }
    finally {
      System.clearProperty("js.debugger.webconsole")
    }
  }

  @Test
  fun runOpensPageWithoutDebugger() {
    val requested = CountDownLatch(1)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<p>page</p>".toByteArray()) }; requested.countDown() }
    server.start()
    try {
      assertNull(run(Executor.RUN, "http://127.0.0.1:${server.address.port}/"))
      assertTrue(requested.await(60, TimeUnit.SECONDS))
      assertNull(manager.currentSession)
    }
    finally {
      server.stop(0)
      BrowserLauncher.instance.processes.forEach { p -> p.descendants().forEach { it.destroy() }; p.destroy() }
    }
  }

  @Test
  fun noDebuggableBrowserGivesBundleMessage() {
    val chrome = WebBrowserManager.getInstance().browsers.single()
    val path = chrome.path
    chrome.path = "/nonexistent/chromium"
    try {
      val e = assertThrows(ExecutionException::class.java) { run(Executor.DEBUG, "about:blank") }
      assertEquals(JSDebuggerBundle.message("javascript.debugger.could.not.find.debuggable.browser"), e.message)
    }
    finally {
      chrome.path = path
    }
  }
}

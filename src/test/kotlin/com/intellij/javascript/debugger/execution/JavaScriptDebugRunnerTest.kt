package com.intellij.javascript.debugger.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebuggerManager
import com.sun.net.httpserver.HttpServer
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

  private fun run(executor: Executor, uri: String): RunContentDescriptor? {
    val configuration = JavaScriptDebugConfiguration(project, uri)
    val runner = PluginDescriptorLoader.getExtensions("com.intellij.programRunner").filterIsInstance<JavaScriptDebugRunner>().single()
    assertTrue(runner.canRun(executor.id, configuration))
    val environment = ExecutionEnvironment(executor, runner, configuration, project)
    return runner.execute(environment, configuration.getState(executor, environment)).blockingGet(60_000)
  }

  @Test
  fun debuggedPageReachesBreakpoint() {
    File(dir, "page.html").writeText("<script src=\"app.js\"></script>")
    val script = File(dir, "app.js").apply { writeText("setInterval(function tick() {\n  var n = 1\n}, 100)\n") }
    val manager = XDebuggerManager.getInstance(project)
    manager.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), LocalFileSystem.getInstance().findFileByPath(script.path)!!.url, 1, null)
    run(DefaultDebugExecutor.getDebugExecutorInstance(), File(dir, "page.html").toURI().toString())
    val session = manager.currentSession!!
    try {
      val deadline = System.currentTimeMillis() + 60_000
      while (session.currentPosition == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
      assertEquals("app.js:1", session.currentPosition!!.let { "${it.file.name}:${it.line}" })
    }
    finally {
      session.stop()
    }
  }

  @Test
  fun runOpensPageWithoutDebugger() {
    val requested = CountDownLatch(1)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<p>page</p>".toByteArray()) }; requested.countDown() }
    server.start()
    try {
      assertNull(run(DefaultRunExecutor.getRunExecutorInstance(), "http://127.0.0.1:${server.address.port}/"))
      assertTrue(requested.await(60, TimeUnit.SECONDS))
      assertNull(XDebuggerManager.getInstance(project).currentSession)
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
      val e = assertThrows(ExecutionException::class.java) { run(DefaultDebugExecutor.getDebugExecutorInstance(), "about:blank") }
      assertEquals(JSDebuggerBundle.message("javascript.debugger.could.not.find.debuggable.browser"), e.message)
    }
    finally {
      chrome.path = path
    }
  }
}

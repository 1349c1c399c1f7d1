/*
 * Gives each test a temporary project directory, its debugger manager and one debug session,
 * started for a page through the registered program runner or for a script through a
 * NodeDebugProcess. Tests write files, add breakpoints, start the session, then poll until it
 * pauses at an expected file:line. A listener counts down a latch when the session stops, and
 * stopSession waits on that latch after stopping the optional HTTP server.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.nodejs.debug.NodeDebugProcess
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A project directory, its debugger manager and one session started as the host starts it: a page through the runner, a script through node. */
abstract class DebugSessionTestBase {
  protected val dir: File = Files.createTempDirectory("js-debug").toFile()
  protected val project = ProjectImpl(dir.toPath())
  protected val manager: XDebuggerManager = XDebuggerManager.getInstance(project)
  protected lateinit var session: XDebugSessionImpl
  protected val process get() = session.debugProcess as ChromeDebugProcess

  protected fun file(name: String, text: String): VirtualFile {
    // Parent directories are created so names with subpaths work; the file is then found through
    // the local file system so the IDE gets it as a VirtualFile.
    File(dir, name).apply { parentFile.mkdirs() }.writeText(text)
    return LocalFileSystem.getInstance().findFileByPath(File(dir, name).path)!!
  }

  /**
   * The line is 0-based, as in XDebugger positions.
   */
  protected fun lineBreakpoint(file: VirtualFile, line: Int): XLineBreakpoint<*> =
    manager.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), file, line, null)

  /** Opens page.html of the project directory (or [uri]) under the debugger through the registered runner. */
  protected fun debugPage(uri: String = "file://${File(dir, "page.html").path}", configure: (JavaScriptDebugConfiguration) -> Unit = {}) {
    val configuration = JavaScriptDebugConfiguration(project, uri).also(configure)
    // Takes the first registered runner that can run this configuration under the debug executor;
    // first throws if none can.
    val runner = ExtensionPointName<AsyncProgramRunner<*>>("com.intellij.programRunner").extensionList.first { it.canRun(Executor.DEBUG.id, configuration) }
    // Blocks for up to 60 seconds until the run has started, and only then reads the current
    // session.
    runner.execute(ExecutionEnvironment(Executor.DEBUG, configuration, project), object : RunProfileState {}).blockingGet(60_000)
    session = manager.currentSession as XDebugSessionImpl
    session.addSessionListener(stopListener)
  }

  private var server: HttpServer? = null

  /** Serves [root], by default the project directory, over HTTP on 127.0.0.1 (until the test ends); returns its root URL. */
  protected fun serve(root: File = dir): String {
    // Port 0 lets the system pick a free port, which is read back for the returned URL.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // Each request gets the file at its request path under root, with status 200 and a chunked
      // body since the length given is 0.
      createContext("/") { e -> e.sendResponseHeaders(200, 0); e.responseBody.use { it.write(File(root, e.requestURI.path).readBytes()) } }
      start()
    }
    return "http://127.0.0.1:${server!!.address.port}"
  }

  protected fun debugNode(script: VirtualFile) {
    session = manager.startSessionAndShowTab(script.name, null, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess =
        NodeDebugProcess(session, DebuggableFileFinderImpl(project, Urls.newLocalFileUrl(project.basePath)), script.path)
    }) as XDebugSessionImpl
    session.addSessionListener(stopListener)
  }

  protected fun waitFor(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    // Polls every 100 ms for up to 30 seconds, then checks once more so that a timeout fails as an
    // assertion.
    while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(check())
  }

  /** "file:line" of the current position, lines 1-based, once the session is paused there. */
  protected fun waitForPause(expected: String) = waitFor { session.isPaused && position() == expected }

  /**
   * XSourcePosition lines are 0-based, so adding 1 matches editor line numbers.
   */
  protected fun position() = session.currentPosition?.let { "${it.file.name}:${it.line + 1}" }

  protected fun evaluate(expression: String): String {
    val result = CompletableFuture<String>()
    session.debugProcess.evaluator!!.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
      // complete keeps only the first value, so if the presentation arrives more than once, the
      // first text wins.
      override fun evaluated(value: XValue) = value.computePresentation { _, text, _ -> result.complete(text) }
      override fun errorOccurred(errorMessage: String) { result.complete("error: $errorMessage") }
    }, session.currentPosition)
    // get throws TimeoutException if neither callback completes within 30 seconds.
    return result.get(30, TimeUnit.SECONDS)
  }

  protected val ended = CountDownLatch(1)
  private val stopListener = object : XDebugSessionListener {
    override fun sessionStopped() = ended.countDown()
  }

  /** Stops the session and waits until its connections are closed and the browser or node has ended. */
  @After
  fun stopSession() {
    server?.stop(0)
    // A test that failed before starting a session has nothing to stop.
    if (!this::session.isInitialized) return
    session.stop()
    // Fails the test if the session's stop is not reported within 30 seconds.
    assertTrue(ended.await(30, TimeUnit.SECONDS))
  }
}

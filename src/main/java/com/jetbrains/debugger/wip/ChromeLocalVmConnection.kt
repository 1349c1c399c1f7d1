package com.jetbrains.debugger.wip

import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.io.socketConnection.ConnectionStatus

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise
import org.jetbrains.concurrency.await
import org.jetbrains.concurrency.isMessageError
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.connectWip
import org.jetbrains.wip.findNodeWebSocketUrl
import org.jetbrains.wip.findPageWebSocketUrl
import org.jetbrains.wip.protocol.WipRequest

private const val EMPTY_PAGE_URL = "about:blank"

const val CHROME_DEBUGGER_PORT_PROPERTY = "js.chrome.debugger.port"

private val SESSION_SHUTDOWN_REQUEST_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
private val LOG = logger<ChromeLocalVmConnection>()

/**
 * A VM connection to a program it starts on 127.0.0.1: headless Chromium on a page ([open]) or a Node.js script ([openNode]).
 * Its state tells connected, failed (with the reason), detached and disconnected; [detachAndClose] closes the page and ends the program.
 */
class ChromeLocalVmConnection(private val browserPath: String? = null) : VmConnection<WipVm>() {
  private var process: Process? = null
  private var profile: File? = null

  fun open(url: String) = start(false, {
    val port = System.getProperty(CHROME_DEBUGGER_PORT_PROPERTY)?.toInt() ?: ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
    profile = Files.createTempDirectory("chromium-profile").toFile()
    launch(browserPath ?: "/usr/bin/chromium", "--headless", "--remote-debugging-port=$port", "--user-data-dir=$profile", "--no-sandbox", "--disable-gpu",
           "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync", EMPTY_PAGE_URL)
    findPageWebSocketUrl(port) ?: throw IOException("Chromium has no page to debug")
  }) { vm ->
    // Navigates once the blank page has answered what was sent before (the breakpoints): a request still in flight when
    // the navigation moves the page to another renderer is applied there twice, and the second fails.
    vm.send("Runtime.evaluate", JsonObject().apply { addProperty("expression", "0") })
      .onProcessed { vm.send("Page.navigate", JsonObject().apply { addProperty("url", url) }) }
  }

  // Children that node forks inherit --inspect-brk; each further inspector URL on its error output goes to [childListening].
  fun openNode(file: String, childListening: (String) -> Unit = {}) =
    start(true, { launch("node", "--inspect-brk=127.0.0.1:0", file, childListening = childListening) }) {}

  private fun start(node: Boolean, launch: () -> String, opened: (WipVm) -> Unit) = thread(isDaemon = true, name = "ChromeLocalVmConnection") {
    setState(ConnectionStatus.WAITING_FOR_CONNECTION)
    try {
      connectWip(this, launch(), node).onSuccess(opened).onError { end() }
    }
    catch (e: Exception) {
      setState(ConnectionStatus.CONNECTION_FAILED, e.message ?: e.toString())
      end()
    }
  }

  // Starts the program and returns the DevTools WebSocket URL it prints on its error output.
  private fun launch(vararg command: String, childListening: (String) -> Unit = {}): String {
    val process = ProcessBuilder(*command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().also { process = it }
    val reader = process.errorStream.bufferedReader()
    while (true) {
      val wsUrl = Regex("ws://\\S+").find(reader.readLine() ?: throw IOException("${command[0]} ended before it listened for a debugger"))?.value ?: continue
      thread(isDaemon = true) { runCatching { reader.forEachLine { line -> findNodeWebSocketUrl(line)?.let(childListening) } } }
      return wsUrl
    }
  }

  override fun detachAndClose(): Promise<*> = CoroutineScope(Dispatchers.IO).async {
    try {
      // A closed page answers no Debugger.disable, so the page is closed instead of detached from.
      if (profile != null) vm?.commandProcessor?.sendCloseRequest(WipRequest("Page.close"), "Cannot close the page")
      else runCatching { withTimeoutOrNull(SESSION_SHUTDOWN_REQUEST_TIMEOUT) { super.detachAndClose().await() } }
    }
    finally {
      vm?.commandProcessor?.close()
      setState(ConnectionStatus.DETACHED)
      end()
    }
  }.asPromise()

  private fun end() {
    process?.let { p -> p.descendants().forEach { it.destroy() }; p.destroy(); p.waitFor() }
    profile?.deleteRecursively()
  }
}

/**
 * Shutdown must not hang, so after 5 seconds without a reply a warning is logged and the method
 * returns normally.
 */
suspend fun WipCommandProcessor.sendCloseRequest(request: WipRequest<Unit>, errorMessage: String) {
  try {
    LOG.info("Sending close request ${request.methodName}")
    val domainResult = withTimeoutOrNull(SESSION_SHUTDOWN_REQUEST_TIMEOUT) {
      send(request).await()
    }

    if (domainResult == null) {
      LOG.warn("Request timeout ${request.methodName}")
      return
    }
  }
  catch (e: Exception) {
    // Cancellation is rethrown so the caller's coroutine still stops; only protocol message errors
    // are logged, and all other failures propagate.
    if (e is CancellationException) {
      throw e
    }
    else if (e.isMessageError()) {
      LOG.warn(errorMessage, e)
    }
    else {
      throw e
    }
  }
}

/**
 * Returns null for a null value or a name that is not a constant of T, instead of throwing
 * IllegalArgumentException.
 */
inline fun <reified T : Enum<T>> valueOfOrNull(value: String?): T? = if (value == null) null else try {
  enumValueOf<T>(value)
}
catch (e: IllegalArgumentException) {
  null
}

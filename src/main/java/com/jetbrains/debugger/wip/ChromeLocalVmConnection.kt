package com.jetbrains.debugger.wip

import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.io.socketConnection.ConnectionStatus

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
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
import org.jetbrains.wip.NodeWipVm
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.page.Close
import org.jetbrains.wip.protocol.page.Navigate

private const val EMPTY_PAGE_URL = "about:blank"

const val CHROME_DEBUGGER_PORT_PROPERTY = "js.chrome.debugger.port"

private val SESSION_SHUTDOWN_REQUEST_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
private val LOG = logger<ChromeLocalVmConnection>()

/**
 * A VM connection to a program this connection starts on 127.0.0.1: headless Chromium ([open]) or a Node.js script ([openNode]).
 * It reports connected, failed (with the reason), detached and disconnected, and ends the program on [detachAndClose].
 */
class ChromeLocalVmConnection(private val browserPath: String? = null) : VmConnection<WipVm>() {
  private var process: Process? = null
  private var profile: File? = null

  fun open(url: String) = connect {
    val port = System.getProperty(CHROME_DEBUGGER_PORT_PROPERTY) ?: ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
    profile = Files.createTempDirectory("chromium-profile").toFile()
    launch(browserPath ?: "/usr/bin/chromium", "--headless", "--remote-debugging-port=$port", "--user-data-dir=$profile", "--no-sandbox", "--disable-gpu",
           "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync", EMPTY_PAGE_URL)
    val page = JsonParser.parseString(URI("http://127.0.0.1:$port/json").toURL().readText()).asJsonArray.map { it.asJsonObject }.first { it["type"].asString == "page" }
    WipVm(debugEventListener, page["webSocketDebuggerUrl"].asString) to { vm: WipVm -> vm.commandProcessor.send(Navigate(url)) }
  }

  fun openNode(file: String) = connect {
    NodeWipVm(debugEventListener, launch("node", "--inspect-brk=127.0.0.1:0", file)) to { _: WipVm -> }
  }

  private fun connect(start: () -> Pair<WipVm, (WipVm) -> Unit>) = thread(isDaemon = true, name = "ChromeLocalVmConnection") {
    setState(ConnectionStatus.WAITING_FOR_CONNECTION)
    try {
      val (vm, afterStart) = start()
      opened(vm)
      afterStart(vm)
    }
    catch (e: Exception) {
      LOG.warn("Cannot connect", e)
      setState(ConnectionStatus.CONNECTION_FAILED, e.message ?: e.toString())
      end()
    }
  }

  // Starts the program and returns the DevTools WebSocket URL it prints on its error output.
  private fun launch(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().also { process = it }
    process.onExit().thenRun { if (state.status == ConnectionStatus.CONNECTED) setState(ConnectionStatus.DISCONNECTED) }
    val reader = process.errorStream.bufferedReader()
    while (true) {
      val line = reader.readLine() ?: throw IOException("${command[0]} exited before it listened for a debugger")
      val wsUrl = Regex("ws://\\S+").find(line)?.value ?: continue
      thread(isDaemon = true) { reader.forEachLine { } }
      return wsUrl
    }
  }

  override fun detachAndClose(): Promise<*> = CoroutineScope(Dispatchers.IO).async {
    vm?.takeIf { profile != null }?.commandProcessor?.sendCloseRequest(Close(), "Cannot close the page")
    super.detachAndClose().await()
    end()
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

/*
 * Hosts the console page in a headless Chromium, started when the panel is built, with a temporary
 * profile directory. load waits for the browser to report its debugging port, then connects to the
 * page over the WIP protocol. It routes page-load and binding events to the base class and then
 * navigates. dispose closes the connection, stops the process and deletes the directory.
 */
package com.intellij.javascript.debugger.console

import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.nio.file.Files
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.findPageWebSocketUrl
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.jsonParams
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.str

/** Renders the web console page in a headless Chromium of its own, driven through the WIP client. */
class ChromiumConsoleHtmlPanel : ConsoleHtmlPanel() {
  private val userDataDir = Files.createTempDirectory("web-console").toFile()
  /**
   * Port 0 lets Chromium choose a free port, which it writes to DevToolsActivePort in the profile
   * directory; its output is discarded.
   */
  private val chromium = ProcessBuilder(
    System.getProperty("js.chrome.path", "/usr/bin/chromium"), "--headless", "--remote-debugging-port=0", "--user-data-dir=$userDataDir",
    "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync", "about:blank",
  ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
  private lateinit var commands: WipCommandProcessor

  override fun load(url: String) {
    val portFile = File(userDataDir, "DevToolsActivePort")
    val deadline = System.currentTimeMillis() + 20_000
    // Polls every 50 ms for up to 20 s and stops early if the process exits; if the file never
    // appears, reading it on the next line fails.
    while (!portFile.exists() && chromium.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // The port is on the file's first line.
    val port = portFile.readLines().first().trim().toInt()
    commands = WipCommandProcessor.open(findPageWebSocketUrl(port)!!).blockingGet(20_000)!!
    // Listeners are added before the domains are enabled and the page navigates, so the new page's
    // load event can reach pageLoaded.
    commands.eventMap.add("Page.loadEventFired") { pageLoaded() }
    commands.eventMap.add("Runtime.bindingCalled") { handleBridgeCall(it.str("payload")!!) }
    commands.send(WipRequest<Unit>("Page.enable"))
    commands.send(WipRequest<Unit>("Runtime.enable"))
    // The page reaches the IDE by calling the __ideBridge binding, whose payload is passed to
    // handleBridgeCall.
    commands.send(WipRequest<Unit>("Runtime.addBinding", jsonParams("name" to "__ideBridge")))
    commands.send(WipRequest<Unit>("Page.navigate", jsonParams("url" to url)))
  }

  override fun executeScript(script: String) {
    // An exception in the evaluated script is only logged, never reported to the caller.
    commands.send(WipRequest("Runtime.evaluate", jsonParams("expression" to script)) { it.obj("exceptionDetails") })
      .onSuccess { details -> if (details != null) LOG.warn("Web console script failed: $details") }
  }

  override fun dispose() {
    super.dispose()
    // commands is set only after load has connected, so it is closed only then.
    if (::commands.isInitialized) commands.close()
    chromium.destroy()
    userDataDir.deleteRecursively()
  }

  private companion object {
    val LOG = Logger.getInstance(ChromiumConsoleHtmlPanel::class.java)
  }
}

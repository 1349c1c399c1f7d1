/*
 * Loads the console page in a real Chromium panel and feeds it print requests. It checks that
 * clicks in the page reach the Kotlin bridge and that text search answers through a callback. The
 * test is skipped when no browser binary exists at js.chrome.path or its default.
 */
package com.intellij.javascript.debugger.console

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test

class ChromiumConsoleHtmlPanelTest {
  @Test
  fun pageRunsAndCallsBack() {
    assumeTrue(File(System.getProperty("js.chrome.path", "/usr/bin/chromium")).exists())
    val calls = LinkedBlockingQueue<String>()
    val panel = ChromiumConsoleHtmlPanel()
    // The bridge records navigate, expand and log calls as strings in a queue the test polls; the
    // other callbacks are ignored.
    panel.setBridge(object : JSBridge {
      override fun navigate(id: Int) { calls += "navigate $id" }
      override fun expand(id: Int, callbackId: Int) { calls += "expand $id" }
      override fun collapse(id: Int) {}
      override fun highlight(id: Int) {}
      override fun hideHighlight(id: Int) {}
      override fun messageNodeCallback(id: Int) {}
      override fun updateStickToEnd(stickToEnd: Boolean) {}
      override fun nodeLinkClick(id: Int) {}
      override fun log(text: String?) { calls += "log $text" }
    })
    val loaded = CountDownLatch(1)
    // Requests are sent only after the page reports it is initialised, waiting at most 30 seconds.
    panel.onInit { loaded.countDown() }
    try {
      panel.load(ResourcesStaticServer.mainUrl)
      assertTrue(loaded.await(30, TimeUnit.SECONDS))
      panel.runRequestsBatch(listOf(
        "startMessage" to arrayOf("message", "log", "console-api"),
        "print" to arrayOf(mapOf("kind" to "link", "text" to "a.js:1", "style" to "_normal_output", "id" to 7)),
        "print" to arrayOf(mapOf("kind" to "node", "text" to "Object", "style" to "_normal_output", "id" to 8, "expandable" to true)),
        "increaseLastMessageRepeatCount" to arrayOf(),
      ))
      // Clicks the printed link and the expandable node head, then sends back the repeat count
      // text, which is 2 after one increase.
      panel.executeScript("document.querySelector('a.link').click(); document.querySelector('.node-head').click();" +
                          "bridge.log(document.querySelector('.repeat-count').textContent)")
      // poll returns null after 10 seconds, so a missing call fails the comparison instead of
      // blocking.
      assertEquals(listOf("navigate 7", "expand 8", "log 2"), List(3) { calls.poll(10, TimeUnit.SECONDS) })
      val found = LinkedBlockingQueue<Boolean>()
      // The query differs in case from the printed "a.js:1", yet it is found with the false flag.
      panel.callJS("findText", "A.JS", false, { it: Boolean -> found += it })
      assertEquals(true, found.poll(10, TimeUnit.SECONDS))
    }
    finally {
      panel.dispose()
    }
  }
}

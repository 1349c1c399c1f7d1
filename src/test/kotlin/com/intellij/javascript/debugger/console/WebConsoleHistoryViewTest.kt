/*
 * Drives a WebConsoleHistoryView against a panel that records scripts instead of running them. It
 * checks setup after page load, filter changes, hyperlink navigation and text search, using
 * simulated bridge calls.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.project.Project
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class WebConsoleHistoryViewTest {
  /**
   * load does nothing and executeScript only stores the script, so the test reads back what the
   * view would run; the list is locked because findText runs on another thread.
   */
  private class RecordingPanel : ConsoleHtmlPanel() {
    val scripts = mutableListOf<String>()
    override fun load(url: String) {}
    override fun executeScript(script: String) { synchronized(scripts) { scripts += script } }
    fun loaded() = pageLoaded()
    fun last() = synchronized(scripts) { scripts.last() }
  }

  @Test
  fun filtersStylesAndBridgeReachBothSides() {
    System.setProperty("js.debugger.webconsole.maxRenderedCount", "500")
    val panel = RecordingPanel()
    val project = Project { "." }
    val view = WebConsoleHistoryView(project, WebConsoleViewSettings(), panel)
    // Setup scripts are sent once pageLoaded is signalled; the rendered count comes from the
    // system property set above.
    panel.loaded()
    assertTrue(panel.scripts.contains("setMaxRenderedCount(500)"))
    assertTrue(panel.scripts.any { it.startsWith("window._styles.innerHTML") && ".level-debug { display: none;}" in it })

    val form = WebConsoleFilterForm(WebConsoleViewSettings()) { view.updateFromFilterSettingsUI(it) }
    (form.component.getComponent(0) as javax.swing.JCheckBox).doClick()
    assertTrue(panel.scripts.any { ".level-error { display: none;}" in it })

    val navigated = CountDownLatch(1)
    view.print(HyperLink("a.js:1", HyperlinkInfo { if (it === project) navigated.countDown() }))
    // The print script carries the link's id; echoing it back as a navigate call must invoke the
    // hyperlink with the project.
    val id = Regex("\"id\":(\\d+)").find(panel.last())!!.groupValues[1]
    panel.handleBridgeCall("""{"m":"navigate","a":[$id]}""")
    assertTrue(navigated.await(5, TimeUnit.SECONDS))

    val found = runBlocking {
      // findText suspends until the page answers, so it runs on another dispatcher. Meanwhile this
      // thread polls the recorded scripts for the request, extracts its callback id and replies
      // true.
      val result = async(Dispatchers.Default) { view.findText("a.js", false) }
      while (!panel.last().startsWith("findText(")) Thread.sleep(10)
      val callbackId = Regex("ideCall\\('__callback',\\[(\\d+)").find(panel.last())!!.groupValues[1]
      panel.handleBridgeCall("""{"m":"__callback","a":[$callbackId,true]}""")
      result.await()
    }
    assertTrue(found)
  }
}

/*
 * Runs a page in the browser under the debugger and checks breakpoint behaviour. It covers line
 * breakpoints set before and after start, log expressions, breakpoints set straight in the VM, a
 * worker paused as a further VM, exception breakpoints toggled by the action, and muting,
 * disabling, pausing and stopping with teardown of the VM and the browser.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.javascript.debugger.actions.ToggleExceptionBreakpointAction
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BreakpointsTest : DebugSessionTestBase() {
  private fun page(script: String) = file("app.js", script).also { file("page.html", "<script src=\"app.js\"></script>") }

  @Test
  fun lineBreakpointsBeforeAndAfterStartStopVerifiedWithLogAndOtherHitsResume() {
    val js = page("var n = 0\nn++\nsetInterval(function () {\n  var a = n\n  var b = n\n}, 200)\n")
    val before = lineBreakpoint(js, 1).apply { setLogExpression("'n=' + n") }
    debugPage()
    waitForPause("app.js:2")
    assertEquals("verified", session.getBreakpointState(before))
    waitFor { session.consoleView!!.text.contains("n=0") }
    manager.breakpointManager.removeBreakpoint(before)
    // This breakpoint is set in the VM by a script-URL regexp on the interval's "var a" line, and
    // the session holds no breakpoint for it.
    process.mainVm!!.breakpointManager.setBreakpoint(ScriptRegExpBreakpointTarget("app\\.js"), 3)
    val after = lineBreakpoint(js, 4)
    session.resume()
    // Pausing at app.js:5 rather than app.js:4 shows that the hit on the VM-only breakpoint was
    // resumed.
    waitForPause("app.js:5")
    assertEquals("verified", session.getBreakpointState(after))
  }

  @Test
  fun workerPausesAsFurtherThread() {
    page("new Worker('worker.js')\n")
    lineBreakpoint(file("worker.js", "var n = 1\nn++\n"), 1)
    val url = serve()
    // worker.js is loaded over HTTP, and the project directory is mapped to the server URL so the
    // worker script resolves to the local file that holds the breakpoint.
    debugPage("$url/page.html") { it.mappings = listOf(RemoteUrlMappingBean(dir.path, url)) }
    waitForPause("worker.js:2")
    // The pause comes from the second collected VM, the worker's.
    assertEquals(process.collectVMs[1], session.suspendContext!!.vm)
    assertEquals("1", evaluate("n"))
  }

  @Test
  fun exceptionBreakpointPausesOnThrowOnlyWhenToggledOn() {
    val js = page("setInterval(function () {\n  try { throw new Error('boom') } catch (e) {}\n  var done = 1\n}, 200)\n")
    lineBreakpoint(js, 2)
    debugPage()
    waitForPause("app.js:3")
    val event = AnActionEvent(project, Presentation())
    ToggleExceptionBreakpointAction().setSelected(event, true)
    session.resume()
    // With the toggle on, the caught throw pauses on its own line; once it is off, the next round
    // runs through to the line breakpoint.
    waitForPause("app.js:2")
    ToggleExceptionBreakpointAction().setSelected(event, false)
    session.resume()
    waitForPause("app.js:3")
  }

  @Test
  fun resumePauseMuteAndStop() {
    val js = page("setInterval(function () {\n  var n = 1\n}, 100)\n")
    val breakpoint = lineBreakpoint(js, 1)
    debugPage()
    waitForPause("app.js:2")
    session.setBreakpointsMuted(true)
    session.resume()
    Thread.sleep(1000)
    assertFalse(session.isPaused)
    session.setBreakpointsMuted(false)
    waitForPause("app.js:2")
    breakpoint.isEnabled = false
    session.resume()
    Thread.sleep(500)
    assertFalse(session.isPaused)
    session.pause()
    waitFor { session.isPaused }
    breakpoint.isEnabled = true
    val vm = process.mainVm!!
    session.stop()
    waitFor { manager.debugSessions.isEmpty() }
    // No descendant process with "chrom" in its command may remain after the stop.
    assertTrue(ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").contains("chrom") })
    assertFalse((session.consoleView as LanguageConsoleView).isEditable)
    assertTrue(vm.breakpointManager.breakpoints.isEmpty())
    assertFalse(vm.attachStateManager.isAttached)
  }
}

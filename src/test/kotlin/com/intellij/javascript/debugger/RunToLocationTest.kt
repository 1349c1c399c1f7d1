/*
 * Runs to a position in a node session that is paused on an earlier line, then checks that it
 * pauses there and that the VM's breakpoint count drops back to what it was.
 */
package com.intellij.javascript.debugger

import com.intellij.xdebugger.XDebuggerUtil
import org.junit.Test

class RunToLocationTest : DebugSessionTestBase() {
  @Test
  fun runToPositionStopsThereAndRemovesItsBreakpoint() {
    val script = file("app.js", "let a = 1\nlet b = 2\nlet c = 3\nconsole.log(a + b + c)\n")
    lineBreakpoint(script, 1)
    debugNode(script)
    waitForPause("app.js:2")
    val breakpointManager = process.mainVm!!.breakpointManager
    val before = breakpointManager.breakpoints.size
    session.runToPosition(XDebuggerUtil.getInstance().createPosition(script, 3), false)
    waitForPause("app.js:4")
    waitFor { breakpointManager.breakpoints.size == before }
  }
}

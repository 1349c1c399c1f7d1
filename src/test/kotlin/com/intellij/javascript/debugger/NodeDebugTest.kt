package com.intellij.javascript.debugger

import org.jetbrains.wip.NodeWipVm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeDebugTest : DebugSessionTestBase() {
  @Test
  fun nodeScriptStopsAtBreakpointThroughPathRegExp() {
    val script = file("app.js", "let total = 0\nfor (let i = 0; i < 3; i++) {\n  total += i\n}\nconsole.log(total)\n")
    lineBreakpoint(script, 2)
    debugNode(script)
    waitForPause("app.js:3")
    assertTrue(process.mainVm is NodeWipVm)
    assertEquals("0", evaluate("total"))
  }
}

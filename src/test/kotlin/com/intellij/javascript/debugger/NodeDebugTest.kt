package com.intellij.javascript.debugger

import org.jetbrains.wip.NodeWipVm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit

class NodeDebugTest : DebugSessionTestBase() {
  @Test
  fun nodeScriptStopsAtBreakpointThroughPathRegExp() {
    val script = file("app.js", "let total = 0\nfor (let i = 0; i < 3; i++) {\n  total += i\n}\nconsole.log(total)\ntotal = -1\n")
    // Lines are 0-based: the first statement and the console.log line.
    lineBreakpoint(script, 0)
    lineBreakpoint(script, 4)
    debugNode(script)
    // the first statement is where the VM breaks on start, and the first-line breakpoint is there too
    waitForPause("app.js:1")
    session.resume()
    waitForPause("app.js:5")
    assertTrue(process.mainVm is NodeWipVm)
    // The loop adds 0, 1 and 2.
    assertEquals("3", evaluate("total"))
    // console.log is Node's own code, which the VM does not skip: the step ends on the next line
    session.stepInto()
    waitForPause("app.js:6")
    val errors = ByteArrayOutputStream()
    // Stderr is captured while the script runs to its end, so errors logged as the session closes
    // fail the test.
    val err = System.err.also { System.setErr(PrintStream(errors)) }
    try {
      session.resume()
      assertTrue(ended.await(30, TimeUnit.SECONDS))
    }
    finally {
      System.setErr(err)
    }
    assertFalse(errors.toString(), errors.toString().contains("ERROR"))
  }

  @Test
  fun forkedChildPausesAsChildVmNamedByPidAndArguments() {
    val worker = file("worker.js", "const n = 2\nconsole.log(n)\n")
    lineBreakpoint(worker, 1)
    debugNode(file("main.js", "require('child_process').fork(__dirname + '/worker.js')\n"))
    waitForPause("worker.js:2")
    // A forked child's stack is named by its file and the child's pid.
    assertEquals("worker.js (${evaluate("process.pid")})", session.suspendContext!!.activeExecutionStack!!.displayName)
  }
}

package com.intellij.javascript.debugger

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SteppingTest : DebugSessionTestBase() {
  private fun app(breakpointLine: Int) = file("app.js", """
    function add(a, b) {
      return a + b
    }
    const lib = require('lib')
    function sq(v) { return v * v }
    function main() {
      const x = add(1, 2)
      const y = lib.twice(x) + add(x, 1) + sq(x)
      for (let i = 0; i < 2; i++)
        lib.twice(lib.twice(i))
      return lib.twice(y)
    }
    main()
    console.log('end')
  """.trimIndent()).also {
    file("node_modules/lib/index.js", "exports.twice = v => {\n  return v * 2\n}\n")
    lineBreakpoint(it, breakpointLine - 1)
    debugNode(it)
    waitForPause("app.js:$breakpointLine")
  }

  @Test
  fun pausedPositionAndFrames() {
    app(2)
    val frames = ArrayList<XStackFrame>()
    session.suspendContext!!.activeExecutionStack!!.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) { frames.addAll(stackFrames) }
      override fun errorOccurred(errorMessage: String) {}
    })
    assertEquals(listOf("add", "main", ""), frames.take(3).map { it.toString() })
    assertEquals(listOf(1, 6, 12), frames.take(3).map { it.sourcePosition!!.line })
  }

  @Test
  fun stepsSkipLibraryCodeUnlessForced() {
    app(7)
    // add's body holds the first-line breakpoint (V8 resolves line 0 there): no step ends on it
    for ((step, expected) in listOf<Pair<() -> Unit, String>>({ session.stepOver(false) } to "app.js:8",
        session::stepInto to "app.js:2", session::stepOut to "app.js:8", { session.stepOver(false) } to "app.js:9",
        { session.stepOver(false) } to "app.js:10", session::forceStepInto to "index.js:2",
        session::stepOut to "app.js:10", session::stepInto to "app.js:9")) {
      step()
      waitForPause(expected)
    }
  }

  @Test
  fun smartStepIntoEntersTheChosenCall() {
    app(8)
    val handler = process.smartStepIntoHandler as JavaScriptSmartStepIntoHandler
    val variants = handler.computeSmartStepVariants(session.currentPosition!!)
    assertEquals(listOf("add", "sq"), variants.map { it.text })
    session.smartStepInto(handler, variants[1])
    waitForPause("app.js:5")
    assertEquals("3", evaluate("v"))
  }

  @Test
  fun returnValueShownAfterStepOutAndSettingsToggle() {
    app(2)
    val event = AnActionEvent(project, Presentation())
    val actions = listOf(JavaScriptDebugProcess.WatchLastMethodReturnValueAction(), JavaScriptDebugProcess.ShowGettersAndSettersAction())
    try {
      actions.forEach { it.setSelected(event, true); assertTrue(it.isSelected(event)) }
      session.stepOver(false)
      waitForPause("app.js:2")
      session.stepOut()
      waitForPause("app.js:8")
      assertEquals("3", process.returnValueManager.returnValue?.valueString)
    }
    finally {
      actions.forEach { it.setSelected(event, false) }
    }
  }
}

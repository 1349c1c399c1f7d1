/*
 * Steps through one Node script that calls a local function, a node_modules library and a one-line
 * function. The tests check frames, which steps skip library code, smart step into, return values
 * and getter display. Every test first calls app(), which writes the script and the library. It
 * then sets the breakpoint one line above the 1-based line it waits for and starts Node.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SteppingTest : DebugSessionTestBase() {
  /**
   * Script lines, 1-based: add's return on 2, sq on 5, main's calls on 7 and 8, the loop on 9 and
   * 10, and the top-level main() call on 13.
   */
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
    // Written before the session starts, so require('lib') can find it.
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
    // The top three frames are add, main and the unnamed top-level script frame.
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
    // Cast to the concrete handler so its variants can be computed directly for the current
    // position.
    val handler = process.smartStepIntoHandler as JavaScriptSmartStepIntoHandler
    val variants = handler.computeSmartStepVariants(session.currentPosition!!)
    assertEquals(listOf("add", "sq"), variants.map { it.text })
    session.smartStepInto(handler, variants[1])
    waitForPause("app.js:5")
    assertEquals("3", evaluate("v"))
  }

  /**
   * Evaluates expression in the paused frame and returns the names from the first batch passed to
   * addChildren. An evaluation error becomes an AssertionError, and no answer within 30 seconds
   * makes get throw.
   */
  private fun childNames(expression: String): List<String> {
    val names = CompletableFuture<List<String>>()
    process.evaluator!!.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
      override fun evaluated(value: XValue) = value.computeChildren(object : XCompositeNode {
        override fun addChildren(children: XValueChildrenList, last: Boolean) { names.complete(children.children.map { it.first }) }
        override fun tooManyChildren(remaining: Int) {}
      })
      override fun errorOccurred(errorMessage: String) { names.completeExceptionally(AssertionError(errorMessage)) }
    }, null)
    return names.get(30, TimeUnit.SECONDS)
  }

  @Test
  fun returnValueShownAfterStepOutAndSettingsToggle() {
    app(2)
    val event = AnActionEvent(project, Presentation())
    val actions = listOf(JavaScriptDebugProcess.WatchLastMethodReturnValueAction(), JavaScriptDebugProcess.ShowGettersAndSettersAction())
    try {
      // Both toggles are application-wide, so finally switches them off again.
      actions.forEach { it.setSelected(event, true); assertTrue(it.isSelected(event)) }
      session.stepOver(false)
      waitForPause("app.js:2")
      session.stepOut()
      waitForPause("app.js:8")
      // add(1, 2) returned 3, which the return value manager keeps after stepping out.
      assertEquals("3", process.returnValueManager.returnValue?.valueString)
      val accessor = "({ get total() { return 5 }, set total(v) {} })"
      // With getters and setters shown, the accessor property appears together with its get and
      // set entries; turning that toggle off leaves only the property.
      assertEquals(listOf("total", "get total", "set total"), childNames(accessor).filter { "total" in it })
      actions[1].setSelected(event, false)
      assertEquals(listOf("total"), childNames(accessor).filter { "total" in it })
    }
    finally {
      actions.forEach { it.setSelected(event, false) }
    }
  }
}

/*
 * Checks the debug console of a page session. VM messages must appear once each with the right
 * content type, repeats must be counted, errors must get stack lines and a source link, and
 * Console-domain replays must arrive. Expressions typed into the console are evaluated both while
 * paused and while running, and they go into the history.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import org.jetbrains.wip.WipVm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsoleTest : DebugSessionTestBase() {
  private fun console() = session.consoleView as ConsoleViewImpl

  /** The content type the last text starting with [prefix] was printed in. */
  private fun level(prefix: String) = console().printed.last { it.first.startsWith(prefix) }.second.toString()

  @Test
  fun vmMessagesPrintedWithLevelAndRepeatsCounted() {
    file("page.html", "<script src=\"app.js\"></script><img src=\"missing.png\">")
    file("app.js", "console.log('hello %s', 'page')\nconsole.warn('careful')\nfor (let i = 0; i < 3; i++) console.error('bad')\n" +
                   "new Worker(URL.createObjectURL(new Blob([\"console.log('from worker')\"])))\nsetTimeout(() => { throw new Error('boom') }, 500)\n")
    debugPage()
    waitFor { listOf("boom", "worker", "Failed").all { it in console().text } }
    // Keeps only the unindented lines, which drops the stack frames, and cuts each line at its
    // first double space, where the source link or request details follow.
    val lines = console().text.lines().filter { it.isNotEmpty() && !it.startsWith(" ") }.map { it.substringBefore("  ") }
    val failed = "Failed to load resource: net::ERR_FILE_NOT_FOUND"
    assertEquals(listOf("hello page", "careful", "bad", "(repeated 3 times)", "Uncaught Error: boom"), lines - setOf(failed, "from worker"))
    // Subtracting a set removes every occurrence, so the worker message is checked apart to appear
    // exactly once.
    assertEquals(1, lines.count { it == "from worker" })
    assertTrue(console().text.contains("$failed  GET file:"))
    // A message's source link opens the script at the message's line.
    console().hyperlinks.first { it.first.contains("app.js:2") }.second!!.navigate(project)
    assertEquals("app.js:2", OpenFileDescriptor.lastOpened!!.let { "${it.file.name}:${it.line + 1}" })
    // Errors and uncaught exceptions print as error output, warnings print as warning output, and
    // plain logs, the worker's included, print as normal output.
    assertEquals(listOf("LOG_ERROR_OUTPUT", "NORMAL_OUTPUT", "LOG_WARNING_OUTPUT", "LOG_ERROR_OUTPUT", "NORMAL_OUTPUT", "LOG_ERROR_OUTPUT"),
                 listOf("Failed", "hello page", "careful", "bad", "from worker", "Uncaught").map(::level))
    // Console-domain messages: enabling the domain replays the page's console calls through it.
    (process.mainVm as WipVm).send("Console.enable")
    // The replayed message shows the raw format string, "hello %s page", unlike the formatted line
    // printed earlier.
    waitFor { "hello %s page" in console().text }
    assertEquals("LOG_WARNING_OUTPUT", level("careful"))
  }

  @Test
  fun typedExpressionsEvaluatedPausedAndRunningWithHistory() {
    val script = file("app.js", "function f() {\n  var local = 21\n  return local\n}\nsetTimeout(f, 500)\n")
    file("page.html", "<script src=\"app.js\"></script>")
    lineBreakpoint(script, 2)
    debugPage()
    waitForPause("app.js:3")
    val console = session.consoleView as LanguageConsoleView
    fun type(expression: String) {
      console.consoleEditor.document.setText(expression)
      // Runs the console's execute action from the editor component's action map, with no event.
      console.consoleEditor.component.actionMap.get("console.execute").actionPerformed(null)
    }
    type("local * 2")
    // While paused, the expression sees the frame's local: 21 * 2 gives 42.
    waitFor { "> local * 2\n42\n" in console.text }
    session.resume()
    waitFor { !session.isPaused }
    type("[typeof local, typeof f].join()")
    // While running there is no frame, so local is undefined and the global f is still found.
    waitFor { "> [typeof local, typeof f].join()\nundefined,function\n" in console.text }
    // evaluate returns failures as text with an "error: " prefix; only the first line is compared.
    assertEquals("error: ReferenceError: nosuchvar is not defined", evaluate("nosuchvar").lineSequence().first())
    // Only the typed expressions are in the history; the one run through evaluate is not.
    assertEquals(listOf("local * 2", "[typeof local, typeof f].join()"), ConsoleHistoryController.getController(console)!!.history)
  }
}

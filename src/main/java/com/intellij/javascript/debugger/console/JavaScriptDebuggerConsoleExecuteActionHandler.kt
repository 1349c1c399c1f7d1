/*
 * Runs console input. The trimmed text is echoed at once, then evaluated in a coroutine on the
 * given scope, and its value or error is printed as a result.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.javascript.debugger.ExecutionStackView
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.await

/** Evaluates a typed expression in the session's paused frame, or globally when running, and prints its value. */
class JavaScriptDebuggerConsoleExecuteActionHandler(
  private val process: JavaScriptDebugProcess<*>,
  private val scope: CoroutineScope,
  private val printer: ConsolePrinter,
) : BaseConsoleExecuteActionHandler(false) {
  public override fun execute(text: String, console: LanguageConsoleView) {
    val expression = text.trim()
    // Blank or whitespace-only input is neither echoed nor evaluated.
    if (expression.isEmpty()) return
    printer.printInput(expression)
    // Read before launching, so evaluation uses the frame that was current when the input ran. Any
    // other frame type gives null and falls back to global evaluation.
    val frame = (process.session.currentStackFrame as? ExecutionStackView.FrameView)?.callFrame
    scope.launch {
      try {
        val result = (frame?.evaluateContext?.evaluate(expression) ?: process.getGlobalEvaluator().evaluate(expression)).await()
        printer.printResult(result.value.valueString ?: "undefined", result.wasThrown, result.value)
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of printing it as an error.
        throw e
      }
      catch (e: Exception) {
        // Any other failure prints as an error result: the exception message, or toString when the
        // message is null.
        printer.printResult(e.message ?: e.toString(), true)
      }
    }
  }
}

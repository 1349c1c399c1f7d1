/*
 * Both evaluate methods reach the connected VM's evaluate context. The IDE-facing one wraps the
 * string-based one in an EvaluateContext, so the view support's evaluator renders the results.
 * Each successful result is stored in a synchronized list, which clearValues empties.
 */
package com.intellij.javascript.debugger

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import java.util.Collections
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.connection.VmConnection

/** Evaluates in the VM's global context while nothing is paused, keeping the values until the console is cleared. */
class GlobalEvaluator(private val viewSupport: JavaScriptDebuggerViewSupport, private val connection: VmConnection<*>) : XDebuggerEvaluator() {
  private val values = Collections.synchronizedList(mutableListOf<EvaluateResult>())

  fun evaluate(expression: String): Promise<EvaluateResult> {
    // With no VM connected, the caller gets a rejected promise instead of an exception.
    val context = connection.vm?.evaluateContext ?: return rejectedPromise("Not connected")
    // Only successful results are kept; failed evaluations add nothing.
    return context.evaluate(expression).onSuccess { values.add(it) }
  }

  override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) =
    viewSupport.createEvaluator(object : EvaluateContext {
      override fun evaluate(expression: String) = this@GlobalEvaluator.evaluate(expression)
    }).evaluate(expression, callback, expressionPosition)

  suspend fun clearValues() {
    values.clear()
  }
}

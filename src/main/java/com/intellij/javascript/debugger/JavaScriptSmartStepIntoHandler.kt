/*
 * Offers the calls on the current line as smart step-into targets. A PSI line visitor collects the
 * variants into a list, which is returned in an already resolved promise. The synchronous entry
 * point waits on that promise and drops null entries.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.PsiVisitors

abstract class JavaScriptSmartStepIntoHandler(protected val mySession: XDebugSession) : XSmartStepIntoHandler<FunctionStepIntoVariant>() {
  /**
   * Waits at most 30 000 ms; a null list gives no variants.
   */
  override fun computeSmartStepVariants(position: XSourcePosition): List<FunctionStepIntoVariant> =
    computeStepIntoVariants(position).blockingGet(30_000).orEmpty().filterNotNull()

  // The calls on the position's line from its column on, each with the function of its name declared in the file, else itself.
  open fun computeStepIntoVariants(position: XSourcePosition): Promise<MutableList<FunctionStepIntoVariant?>?> {
    val variants = ArrayList<FunctionStepIntoVariant?>()
    PsiVisitors.visit(position, mySession.project, null, object : LineVisitor() {
      override fun visitJSCallExpression(node: JSCallExpression) {
        // Takes the last segment of the callee text, so for a.b.run(x) the name is run.
        val name = node.methodExpression?.text?.substringAfterLast('.')
        // Picks the first function with that name anywhere in the file, without regard to scope;
        // if there is none, the call itself is the target.
        val function = PsiTreeUtil.findChildrenOfType(node.containingFile, JSFunction::class.java).firstOrNull { it.name == name }
        variants.add(FunctionStepIntoVariant(function ?: node, node.methodExpression))
      }
    })
    return Promises.resolvedPromise<MutableList<FunctionStepIntoVariant?>?>(variants)
  }
}

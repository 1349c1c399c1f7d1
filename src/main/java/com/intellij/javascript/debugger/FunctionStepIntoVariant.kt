/*
 * A smart-step-into choice for a PSI call; its text is the callee expression when known, else the
 * element's. runtimeMethodInfo is filled in later and is volatile for cross-thread reads.
 */
package com.intellij.javascript.debugger

import com.intellij.psi.PsiElement
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import org.jetbrains.debugger.values.FunctionValue

class FunctionStepIntoVariant(val element: PsiElement, val methodExpression: PsiElement?) : XSmartStepIntoVariant() {
  @Volatile
  var runtimeMethodInfo: FunctionValue? = null

  override fun getText(): String = (methodExpression ?: element).text
}

/*
 * A JavaScript PSI visitor whose default visit recurses into every element's children, so
 * subclasses only override what they collect.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.psi.PsiElement

open class BaseCollector : JSElementVisitor() {
  override fun visitElement(element: PsiElement) {
    element.acceptChildren(this)
  }
}

package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSVariable
import java.util.concurrent.atomic.AtomicReference

/** Stores the column of the first variable declared on the visited line and stops the visit there. */
class FirstVariableColumnVisitor(private val result: AtomicReference<Int?>) : LineVisitor() {
  override fun visitJSVariable(node: JSVariable) {
    // Only the first variable is kept: stopping the visit means later variables on the line never
    // overwrite it.
    result.set(createSourcePosition(node).column)
    isStopped = true
  }
}

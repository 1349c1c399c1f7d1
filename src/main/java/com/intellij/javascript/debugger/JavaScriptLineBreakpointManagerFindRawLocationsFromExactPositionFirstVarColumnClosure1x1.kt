package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSVariable
import java.util.concurrent.atomic.AtomicReference

class JavaScriptLineBreakpointManagerFindRawLocationsFromExactPositionFirstVarColumnClosure1x1(manager: JavaScriptLineBreakpointManager,
                                                                                            private val result: AtomicReference<Int?>) : LineVisitor() {
  override fun visitJSVariable(node: JSVariable) {
    result.set(createSourcePosition(node).column)
    isStopped = true
  }
}

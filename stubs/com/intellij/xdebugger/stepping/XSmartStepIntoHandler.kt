// Stands in for the host platform's smart-step-into handler: the host asks for the variants, then steps into the chosen one.
package com.intellij.xdebugger.stepping

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XSuspendContext
import org.jetbrains.concurrency.Promise

abstract class XSmartStepIntoHandler<V : XSmartStepIntoVariant> {
  abstract fun computeSmartStepVariantsAsync(position: XSourcePosition): Promise<List<V>>

  abstract fun startStepInto(variant: V, context: XSuspendContext?)
}

// Stands in for the host platform's smart-step-into target.
package com.intellij.xdebugger.stepping

abstract class XSmartStepIntoVariant {
  abstract val text: String
}

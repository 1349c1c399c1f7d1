package com.jetbrains.javascript.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

// Extension for languages and frameworks that run as JavaScript.
abstract class JavaScriptDebugAware {
  // the line breakpoint type that gets a full JavaScript breakpoint handler
  open val breakpointTypeClass: Class<out XLineBreakpointType<*>>?
    get() = null

  // a normalized function name, or null when this extension does not handle the name
  open fun beforeNormalizeMemberName(name: String): String? = null

  /**
   * Overriding only the hook keeps the fallback to the unchanged name.
   */
  open fun normalizeMemberName(name: String): String = beforeNormalizeMemberName(name) ?: name

  companion object {
    /**
     * Implementations are registered under this id.
     */
    @JvmField
    val EP_NAME: ExtensionPointName<JavaScriptDebugAware> = ExtensionPointName("com.jetbrains.javascript.debugger.javaScriptDebugAware")
  }
}

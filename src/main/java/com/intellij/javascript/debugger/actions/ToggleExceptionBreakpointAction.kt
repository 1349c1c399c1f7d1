/*
 * A toggle action that shows and sets break-on-exceptions through the project's JavaScript
 * exception breakpoints. Without a project it reads as off and does nothing.
 */
package com.intellij.javascript.debugger.actions

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.xdebugger.XDebuggerManager

/** Turns break on exceptions on or off: enables, disables or first adds the project's JS exception breakpoint. */
class ToggleExceptionBreakpointAction : ToggleAction("Break on Exceptions", "Pause when a JavaScript exception is thrown", null) {
  /**
   * The selected state is computed on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  private fun breakpoints(e: AnActionEvent) =
    e.project?.let { XDebuggerManager.getInstance(it).breakpointManager.getBreakpoints(JavaScriptExceptionBreakpointType::class.java) }.orEmpty()

  /**
   * Selected when at least one exception breakpoint is enabled.
   */
  override fun isSelected(e: AnActionEvent) = breakpoints(e).any { it.isEnabled }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val existing = breakpoints(e)
    // Every existing breakpoint follows the new state. A new breakpoint, with default properties,
    // is added only when turning on with none present, so turning off never creates one.
    if (existing.isNotEmpty()) {
      existing.forEach { it.isEnabled = state }
    }
    else if (state) {
      val type = JavaScriptExceptionBreakpointType()
      XDebuggerManager.getInstance(e.project ?: return).breakpointManager.addBreakpoint(type, type.createProperties())
    }
  }
}

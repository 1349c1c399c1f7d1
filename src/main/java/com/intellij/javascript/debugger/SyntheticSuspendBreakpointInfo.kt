package com.intellij.javascript.debugger

import com.intellij.xdebugger.breakpoints.XBreakpoint

/** What a VM pause means: the IDE breakpoint it hit, or [SKIP] when it was already handled and must not be shown. */
class SyntheticSuspendBreakpointInfo private constructor(val breakpoint: XBreakpoint<*>?, val isSkipped: Boolean) {
  /**
   * A real hit: the breakpoint is set and isSkipped is false. Only SKIP has a null breakpoint.
   */
  constructor(breakpoint: XBreakpoint<*>) : this(breakpoint, false)

  companion object {
    @JvmField val SKIP = SyntheticSuspendBreakpointInfo(null, true)
  }
}

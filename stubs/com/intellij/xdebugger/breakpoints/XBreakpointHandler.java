// Stand-in for the host debugger's breakpoint handler: a process's receiver of one breakpoint type
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointHandler<B extends XBreakpoint<?>> {
  private final Class<? extends XBreakpointType<?, ?>> breakpointTypeClass;

  protected XBreakpointHandler(Class<? extends XBreakpointType<?, ?>> breakpointTypeClass) {
    this.breakpointTypeClass = breakpointTypeClass;
  }

  public final Class<? extends XBreakpointType<?, ?>> getBreakpointTypeClass() { return breakpointTypeClass; }

  public abstract void registerBreakpoint(B breakpoint);

  public abstract void unregisterBreakpoint(B breakpoint, boolean temporary);
}

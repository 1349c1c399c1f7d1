// Stand-in for the host debugger's breakpoint properties (the state a breakpoint type keeps)
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointProperties<T> {
}

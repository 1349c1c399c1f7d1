// Stand-in for the host debugger's suspend context: the stacks shown while paused
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  public XExecutionStack getActiveExecutionStack() { return null; }

  public XExecutionStack[] getExecutionStacks() {
    XExecutionStack stack = getActiveExecutionStack();
    return stack == null ? new XExecutionStack[0] : new XExecutionStack[]{stack};
  }
}

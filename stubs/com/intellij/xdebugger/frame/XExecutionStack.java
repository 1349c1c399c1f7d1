// Stand-in for the host debugger's execution stack (one thread or VM) and its frame receiver
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
  public interface XStackFrameContainer {
    void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);
    void errorOccurred(String errorMessage);
  }

  private final String displayName;

  protected XExecutionStack(String displayName) { this.displayName = displayName; }

  public final String getDisplayName() { return displayName; }

  public abstract XStackFrame getTopFrame();

  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);
}

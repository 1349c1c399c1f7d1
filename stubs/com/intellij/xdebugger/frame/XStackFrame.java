// Stand-in for the host debugger's stack frame
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame {
  public XSourcePosition getSourcePosition() { return null; }

  public XDebuggerEvaluator getEvaluator() { return null; }

  public Object getEqualityObject() { return null; }
}

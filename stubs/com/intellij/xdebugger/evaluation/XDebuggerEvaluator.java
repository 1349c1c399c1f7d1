// Stand-in for the host debugger's expression evaluator and its callback
package com.intellij.xdebugger.evaluation;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XValue;

public abstract class XDebuggerEvaluator {
  public interface XEvaluationCallback {
    void evaluated(XValue result);
    void errorOccurred(String errorMessage);
  }

  public abstract void evaluate(String expression, XEvaluationCallback callback, XSourcePosition expressionPosition);
}

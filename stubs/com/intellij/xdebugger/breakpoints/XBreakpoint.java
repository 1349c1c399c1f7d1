// Stand-in for the host debugger's breakpoint
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;

public interface XBreakpoint<P extends XBreakpointProperties> {
  XBreakpointType<?, ?> getType();
  P getProperties();
  boolean isEnabled();
  void setEnabled(boolean enabled);
  XSourcePosition getSourcePosition();
  XExpression getConditionExpression();
  void setCondition(String condition);
  XExpression getLogExpressionObject();
  void setLogExpression(String expression);
}

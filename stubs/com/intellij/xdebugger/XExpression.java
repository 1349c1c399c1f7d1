// Stand-in for the host debugger's expression (breakpoint condition or log expression)
package com.intellij.xdebugger;

public interface XExpression {
  String getExpression();
}

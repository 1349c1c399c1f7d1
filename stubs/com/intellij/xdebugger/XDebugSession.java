// Stand-in for the host debugger's session (minimal; the debugger stubs replace it)
package com.intellij.xdebugger;

public interface XDebugSession {
  void reportError(String message);
}

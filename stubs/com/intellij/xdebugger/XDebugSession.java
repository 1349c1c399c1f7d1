// Stand-in for the host debugger's session: what the process reports and what the user asks
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

public interface XDebugSession {
  Project getProject();
  void reportError(String message);
}

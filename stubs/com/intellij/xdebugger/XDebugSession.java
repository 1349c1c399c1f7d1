// Stands in for the host platform's debug session.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

public interface XDebugSession {
  Project getProject();
}

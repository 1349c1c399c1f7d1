// Stand-in for the host debugger's UI helpers: the session an action runs in
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;

public class DebuggerUIUtil {
  /**
   * This stub always takes the project's current session; the platform first takes the session
   * from the event's data context.
   */
  public static XDebugSession getSession(AnActionEvent e) {
    return e.getProject() == null ? null : XDebuggerManager.getInstance(e.getProject()).getCurrentSession();
  }
}

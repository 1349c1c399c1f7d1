// Stand-in for the host debugger's manager of a project: its breakpoints and debug sessions
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebuggerManager {
  private static final Map<Project, XDebuggerManager> INSTANCES = new ConcurrentHashMap<>();
  private final Project project;
  private final XBreakpointManager breakpointManager = new XBreakpointManager();
  private final List<XDebugSession> sessions = new CopyOnWriteArrayList<>();

  private XDebuggerManager(Project project) { this.project = project; }

  public static XDebuggerManager getInstance(Project project) { return INSTANCES.computeIfAbsent(project, XDebuggerManager::new); }

  public XBreakpointManager getBreakpointManager() { return breakpointManager; }

  public XDebugSession[] getDebugSessions() { return sessions.toArray(new XDebugSession[0]); }

  /**
   * Gives the last session in the list, not the session the user has selected as the platform
   * does.
   */
  public XDebugSession getCurrentSession() { return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1); }

  public XDebugSession startSession(ExecutionEnvironment environment, XDebugProcessStarter starter) throws ExecutionException {
    return start(environment, environment.getRunProfile().toString(), starter);
  }

  /**
   * The content to reuse is ignored and no tab is shown, unlike the platform.
   */
  public XDebugSession startSessionAndShowTab(String sessionName, RunContentDescriptor contentToReuse, XDebugProcessStarter starter) throws ExecutionException {
    return start(null, sessionName, starter);
  }

  private XDebugSession start(ExecutionEnvironment environment, String name, XDebugProcessStarter starter) throws ExecutionException {
    XDebugSessionImpl session = new XDebugSessionImpl(project, environment, name, breakpointManager, s -> sessions.remove(s));
    sessions.add(session);
    try {
      session.init(starter.start(session));
    }
    catch (ExecutionException | RuntimeException e) {
      sessions.remove(session);
      throw e;
    }
    return session;
  }
}

// Stand-in for the host debugger's session implementation: its id, restart actions and active breakpoints
package com.intellij.xdebugger.impl;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class XDebugSessionImpl extends XDebugSession {
  private static final AtomicInteger IDS = new AtomicInteger();
  private final int id = IDS.incrementAndGet();
  private final List<AnAction> restartActions = new CopyOnWriteArrayList<>();

  public XDebugSessionImpl(Project project, ExecutionEnvironment environment, String name, XBreakpointManager breakpointManager, Consumer<XDebugSession> onStop) {
    super(project, environment, name, breakpointManager, onStop);
  }

  public int getId() { return id; }
  public void addRestartActions(AnAction... actions) { restartActions.addAll(Arrays.asList(actions)); }
  public List<AnAction> getRestartActions() { return restartActions; }
  public boolean isBreakpointActive(XBreakpoint<?> breakpoint) { return breakpoint.isEnabled() && !areBreakpointsMuted(); }
}

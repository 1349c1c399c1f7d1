// Stand-in for the host debugger's session: what the process reports and what the user asks
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import javax.swing.event.HyperlinkListener;

public interface XDebugSession {
  Project getProject();
  XDebugProcess getDebugProcess();
  RunProfile getRunProfile();
  RunContentDescriptor getRunContentDescriptor();
  ConsoleView getConsoleView();
  boolean isStopped();
  boolean isPaused();
  XSuspendContext getSuspendContext();
  XStackFrame getCurrentStackFrame();
  XSourcePosition getCurrentPosition();
  void setPauseActionSupported(boolean isSupported);
  void addSessionListener(XDebugSessionListener listener);
  void initBreakpoints();
  void positionReached(XSuspendContext suspendContext);
  boolean breakpointReached(XBreakpoint<?> breakpoint, String evaluatedLogExpression, XSuspendContext suspendContext);
  void setBreakpointVerified(XBreakpoint<?> breakpoint);
  void setBreakpointInvalid(XBreakpoint<?> breakpoint, String errorMessage);
  boolean areBreakpointsMuted();
  void setBreakpointsMuted(boolean muted);
  void rebuildViews();
  void reportError(String message);
  void reportMessage(String message, MessageType type, HyperlinkListener listener);
  void stepOver(boolean ignoreBreakpoints);
  void stepInto();
  void forceStepInto();
  void stepOut();
  void runToPosition(XSourcePosition position, boolean ignoreBreakpoints);
  void pause();
  void resume();
  void stop();
}

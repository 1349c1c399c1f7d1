// Stand-in for the host debugger's session: creates the process's console, hands breakpoints to its handlers, records pauses
package com.intellij.xdebugger.impl;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.*;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.xdebugger.*;
import com.intellij.xdebugger.breakpoints.*;
import com.intellij.xdebugger.frame.*;
import com.intellij.xdebugger.stepping.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;
import org.jetbrains.concurrency.Promise;

public class XDebugSessionImpl implements XDebugSession {
  private static final AtomicInteger IDS = new AtomicInteger();
  private final int id = IDS.incrementAndGet();
  private final List<AnAction> restartActions = new CopyOnWriteArrayList<>();
  private final Project project;
  private final ExecutionEnvironment environment;
  private final String name;
  private final XBreakpointManager breakpointManager;
  private final Consumer<XDebugSession> onStop;
  private final DefaultActionGroup leftToolbar = new DefaultActionGroup(), topToolbar = new DefaultActionGroup(), settings = new DefaultActionGroup();
  private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();
  private final Set<XBreakpoint<?>> registered = ConcurrentHashMap.newKeySet();
  private final Map<XBreakpoint<?>, String> breakpointStates = new ConcurrentHashMap<>();
  private final XBreakpointManager.Listener breakpointListener = new XBreakpointManager.Listener() {
    @Override public void breakpointAdded(XBreakpoint<?> breakpoint) { breakpointChanged(breakpoint); }
    @Override public void breakpointRemoved(XBreakpoint<?> breakpoint) { if (registered.remove(breakpoint)) handle(breakpoint, false); }
    @Override public void breakpointChanged(XBreakpoint<?> breakpoint) {
      if (!breakpointsInitialized) return;
      breakpointRemoved(breakpoint);
      if (breakpoint.isEnabled() && registered.add(breakpoint)) handle(breakpoint, true);
    }
  };
  private XDebugProcess process;
  private ExecutionConsole console;
  private RunContentDescriptor descriptor;
  private volatile boolean breakpointsInitialized, breakpointsMuted, pauseSupported, paused, stopped;
  private XSuspendContext suspendContext;
  private XStackFrame currentFrame;

  public XDebugSessionImpl(Project project, ExecutionEnvironment environment, String name, XBreakpointManager breakpointManager, Consumer<XDebugSession> onStop) {
    this.project = project;
    this.environment = environment;
    this.name = name;
    this.breakpointManager = breakpointManager;
    this.onStop = onStop;
  }

  public void init(XDebugProcess process) {
    this.process = process;
    breakpointManager.addBreakpointListener(breakpointListener);
    console = process.createConsole();
    process.registerAdditionalActions(leftToolbar, topToolbar, settings);
    process.createTabLayouter();
    descriptor = new RunContentDescriptor(console, process.getProcessHandler(), name);
    if (process.checkCanInitBreakpoints()) initBreakpoints();
    process.sessionInitialized();
  }

  @Override public Project getProject() { return project; }
  @Override public XDebugProcess getDebugProcess() { return process; }
  @Override public RunProfile getRunProfile() { return environment == null ? null : environment.getRunProfile(); }
  @Override public RunContentDescriptor getRunContentDescriptor() { return descriptor; }
  @Override public ConsoleView getConsoleView() { return console instanceof ConsoleView ? (ConsoleView)console : null; }
  @Override public boolean isStopped() { return stopped; }
  @Override public boolean isPaused() { return paused; }
  public boolean isPauseActionSupported() { return pauseSupported; }
  @Override public void setPauseActionSupported(boolean isSupported) { pauseSupported = isSupported; }
  @Override public synchronized XSuspendContext getSuspendContext() { return suspendContext; }
  @Override public synchronized XStackFrame getCurrentStackFrame() { return currentFrame; }
  @Override public XSourcePosition getCurrentPosition() { XStackFrame frame = getCurrentStackFrame(); return frame == null ? null : frame.getSourcePosition(); }
  @Override public void addSessionListener(XDebugSessionListener listener) { listeners.add(listener); }

  @Override public void initBreakpoints() {
    synchronized (this) {
      if (breakpointsInitialized) return;
      breakpointsInitialized = true;
    }
    for (XBreakpoint<?> breakpoint : breakpointManager.getAllBreakpoints()) breakpointListener.breakpointChanged(breakpoint);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void handle(XBreakpoint<?> breakpoint, boolean register) {
    for (XBreakpointHandler handler : process.getBreakpointHandlers()) {
      if (!handler.getBreakpointTypeClass().isInstance(breakpoint.getType())) continue;
      if (register) handler.registerBreakpoint(breakpoint);
      else handler.unregisterBreakpoint(breakpoint, false);
    }
  }

  public int getId() { return id; }
  public void addRestartActions(AnAction... actions) { restartActions.addAll(Arrays.asList(actions)); }
  public List<AnAction> getRestartActions() { return restartActions; }
  public List<DefaultActionGroup> getActionGroups() { return List.of(leftToolbar, topToolbar, settings); }
  public boolean isBreakpointActive(XBreakpoint<?> breakpoint) { return breakpoint.isEnabled() && !breakpointsMuted; }
  public String getBreakpointState(XBreakpoint<?> breakpoint) { return breakpointStates.get(breakpoint); }
  /**
   * Records the state as text in breakpointStates and ignores any icon; the host session updates
   * the breakpoint's icon and error tooltip in the editor instead.
   */
  @Override public void setBreakpointVerified(XBreakpoint<?> breakpoint) { breakpointStates.put(breakpoint, "verified"); }
  @Override public void setBreakpointInvalid(XBreakpoint<?> breakpoint, String errorMessage) { breakpointStates.put(breakpoint, "invalid: " + errorMessage); }
  public void updateBreakpointPresentation(XBreakpoint<?> breakpoint, Icon icon, String errorMessage) { breakpointStates.put(breakpoint, String.valueOf(errorMessage)); }
  @Override public boolean areBreakpointsMuted() { return breakpointsMuted; }

  @Override public void setBreakpointsMuted(boolean muted) {
    breakpointsMuted = muted;
    for (XDebugSessionListener l : listeners) l.breakpointsMuted(muted);
  }

  @Override public void positionReached(XSuspendContext context) {
    synchronized (this) {
      suspendContext = context;
      XExecutionStack stack = context.getActiveExecutionStack();
      currentFrame = stack == null ? null : stack.getTopFrame();
      paused = true;
    }
    for (XDebugSessionListener l : listeners) l.sessionPaused();
  }

  /**
   * Prints the evaluated log text and pauses whenever breakpoints are not muted; the host session
   * also honours the breakpoint's suspend policy and log-message setting, which are ignored here.
   */
  @Override public boolean breakpointReached(XBreakpoint<?> breakpoint, String evaluatedLogExpression, XSuspendContext context) {
    if (breakpointsMuted) return false;
    if (evaluatedLogExpression != null && getConsoleView() != null) getConsoleView().print(evaluatedLogExpression + "\n", ConsoleViewContentType.NORMAL_OUTPUT);
    positionReached(context);
    return true;
  }

  public void setCurrentStackFrame(XStackFrame frame) {
    synchronized (this) { currentFrame = frame; }
    for (XDebugSessionListener l : listeners) l.stackFrameChanged();
  }

  /**
   * Does nothing in this stub; the host session refreshes its frames, variables and watches views.
   */
  @Override public void rebuildViews() {}
  @Override public void reportError(String message) { reportMessage(message, MessageType.ERROR, null); }
  /**
   * Prints to standard error and ignores the hyperlink listener, where the host session shows a
   * notification in the debugger's tool window.
   */
  @Override public void reportMessage(String message, MessageType type, HyperlinkListener listener) { System.err.println(type + ": " + message); }

  private void resumeWith(Consumer<XSuspendContext> action) {
    XSuspendContext context;
    synchronized (this) {
      context = paused ? suspendContext : null;
      paused = false;
      suspendContext = null;
      currentFrame = null;
    }
    action.accept(context);
    if (context != null) for (XDebugSessionListener l : listeners) l.sessionResumed();
  }

  private void step(Consumer<XSuspendContext> action) { if (paused) resumeWith(action); }
  /**
   * ignoreBreakpoints is dropped here and in runToPosition; the host session mutes breakpoints for
   * the duration of such a step.
   */
  @Override public void stepOver(boolean ignoreBreakpoints) { step(process::startStepOver); }
  @Override public void stepInto() { step(process::startStepInto); }
  @Override public void forceStepInto() { step(process::startForceStepInto); }
  @Override public void stepOut() { step(process::startStepOut); }
  public <V extends XSmartStepIntoVariant> void smartStepInto(XSmartStepIntoHandler<V> handler, V variant) { step(c -> handler.startStepInto(variant, c)); }
  @Override public void runToPosition(XSourcePosition position, boolean ignoreBreakpoints) { resumeWith(c -> process.runToPosition(position, c)); }
  @Override public void pause() { process.startPausing(); }
  @Override public void resume() { step(process::resume); }

  @Override public void stop() {
    synchronized (this) {
      if (stopped) return;
      stopped = true;
    }
    breakpointManager.removeBreakpointListener(breakpointListener);
    Promise<Object> promise = process.stopAsync();
    if (promise == null) stopped();
    else promise.onProcessed(v -> { stopped(); return kotlin.Unit.INSTANCE; });
  }

  private void stopped() {
    ProcessHandler handler = process.getProcessHandler();
    if (handler != null && !handler.isProcessTerminated()) {
      if (handler.detachIsDefault()) handler.detachProcess();
      else handler.destroyProcess();
    }
    synchronized (this) {
      paused = false;
      suspendContext = null;
      currentFrame = null;
    }
    onStop.accept(this);
    for (XDebugSessionListener l : listeners) l.sessionStopped();
    if (console instanceof com.intellij.openapi.Disposable) com.intellij.openapi.util.Disposer.dispose((com.intellij.openapi.Disposable)console);
  }
}

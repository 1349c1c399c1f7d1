// Stand-in for the host debugger's process: what a debugger plug-in implements for a session
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.intellij.xdebugger.ui.XDebugTabLayouter;
import javax.swing.event.HyperlinkListener;
import org.jetbrains.concurrency.Promise;

public abstract class XDebugProcess {
  private final XDebugSession session;
  private ProcessHandler processHandler;

  protected XDebugProcess(XDebugSession session) { this.session = session; }
  public final XDebugSession getSession() { return session; }
  /**
   * The platform falls back to a default handler when doGetProcessHandler gives null, so this stub
   * can give null where it never would.
   */
  public final synchronized ProcessHandler getProcessHandler() { return processHandler != null ? processHandler : (processHandler = doGetProcessHandler()); }
  protected ProcessHandler doGetProcessHandler() { return null; }
  public XBreakpointHandler<?>[] getBreakpointHandlers() { return new XBreakpointHandler<?>[0]; }
  public abstract XDebuggerEditorsProvider getEditorsProvider();
  public XSmartStepIntoHandler<?> getSmartStepIntoHandler() { return null; }
  public XDebuggerEvaluator getEvaluator() { XStackFrame frame = session.getCurrentStackFrame(); return frame == null ? null : frame.getEvaluator(); }
  public ExecutionConsole createConsole() { return null; }
  public XDebugTabLayouter createTabLayouter() { return new XDebugTabLayouter(); }
  public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar, DefaultActionGroup settings) {}
  public void sessionInitialized() {}
  public boolean checkCanInitBreakpoints() { return true; }
  public boolean checkCanPerformCommands() { return true; }
  public void doInitBreakpoints() {}
  public abstract void startStepOver(XSuspendContext context);
  public void startForceStepInto(XSuspendContext context) { startStepInto(context); }
  public abstract void startStepInto(XSuspendContext context);
  public abstract void startStepOut(XSuspendContext context);
  public void startPausing() {}
  public abstract void resume(XSuspendContext context);
  public abstract void runToPosition(XSourcePosition position, XSuspendContext context);
  public void stop() {}
  /**
   * Gives null after stop(), where the platform gives an already resolved promise.
   */
  public Promise<Object> stopAsync() { stop(); return null; }
  public String getCurrentStateMessage() { return session.isStopped() ? "Disconnected" : session.isPaused() ? "Paused" : "Running"; }
  public HyperlinkListener getCurrentStateHyperlinkListener() { return null; }
  public boolean isLibraryFrameFilterSupported() { return false; }
  public boolean isValuesCustomSorted() { return false; }
  public boolean dependsOnPlugin(IdeaPluginDescriptor descriptor) { return false; }
}

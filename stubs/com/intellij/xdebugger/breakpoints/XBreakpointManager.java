// Stand-in for the host debugger's breakpoint store of a project; tells its listeners of changes
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManager {
  public interface Listener {
    default void breakpointAdded(XBreakpoint<?> breakpoint) {}
    default void breakpointRemoved(XBreakpoint<?> breakpoint) {}
    default void breakpointChanged(XBreakpoint<?> breakpoint) {}
  }

  private final List<XBreakpoint<?>> breakpoints = new CopyOnWriteArrayList<>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  public void addBreakpointListener(Listener listener) { listeners.add(listener); }

  public void removeBreakpointListener(Listener listener) { listeners.remove(listener); }

  public XBreakpoint<?>[] getAllBreakpoints() { return breakpoints.toArray(new XBreakpoint<?>[0]); }

  @SuppressWarnings("unchecked")
  public <B extends XBreakpoint<?>> Collection<B> getBreakpoints(Class<? extends XBreakpointType<B, ?>> typeClass) {
    List<B> result = new ArrayList<>();
    for (XBreakpoint<?> b : breakpoints) if (typeClass.isInstance(b.getType())) result.add((B)b);
    return result;
  }

  public <P extends XBreakpointProperties> XLineBreakpoint<P> addLineBreakpoint(XLineBreakpointType<P> type, VirtualFile file, int line, P properties) {
    return add(new LineBreakpoint<>(this, type, properties, file, line));
  }

  public <P extends XBreakpointProperties> XBreakpoint<P> addBreakpoint(XBreakpointType<XBreakpoint<P>, P> type, P properties) {
    return add(new Breakpoint<>(this, type, properties));
  }

  private <B extends XBreakpoint<?>> B add(B breakpoint) {
    breakpoints.add(breakpoint);
    for (Listener l : listeners) l.breakpointAdded(breakpoint);
    return breakpoint;
  }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) {
    if (breakpoints.remove(breakpoint)) for (Listener l : listeners) l.breakpointRemoved(breakpoint);
  }

  void changed(XBreakpoint<?> breakpoint) {
    if (breakpoints.contains(breakpoint)) for (Listener l : listeners) l.breakpointChanged(breakpoint);
  }

  static class Breakpoint<P extends XBreakpointProperties> implements XBreakpoint<P> {
    private final XBreakpointManager manager;
    private final XBreakpointType<?, ?> type;
    private final P properties;
    private volatile boolean enabled = true;
    private volatile XExpression condition;
    private volatile XExpression logExpression;

    Breakpoint(XBreakpointManager manager, XBreakpointType<?, ?> type, P properties) {
      this.manager = manager;
      this.type = type;
      this.properties = properties;
    }

    @Override public XBreakpointType<?, ?> getType() { return type; }
    @Override public P getProperties() { return properties; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; manager.changed(this); }
    @Override public XSourcePosition getSourcePosition() { return null; }
    @Override public XExpression getConditionExpression() { return condition; }
    @Override public void setCondition(String condition) { this.condition = expression(condition); manager.changed(this); }
    @Override public XExpression getLogExpressionObject() { return logExpression; }
    @Override public void setLogExpression(String expression) { logExpression = expression(expression); manager.changed(this); }

    private static XExpression expression(String text) { return text == null ? null : () -> text; }
  }

  static class LineBreakpoint<P extends XBreakpointProperties> extends Breakpoint<P> implements XLineBreakpoint<P> {
    private final VirtualFile file;
    private final int line;

    LineBreakpoint(XBreakpointManager manager, XBreakpointType<?, ?> type, P properties, VirtualFile file, int line) {
      super(manager, type, properties);
      this.file = file;
      this.line = line;
    }

    @Override public int getLine() { return line; }
    @Override public String getFileUrl() { return file.getUrl(); }
    @Override public XSourcePosition getSourcePosition() { return XDebuggerUtil.getInstance().createPosition(file, line); }
    @Override public String toString() { return file.getPath() + ":" + (line + 1); }
  }
}

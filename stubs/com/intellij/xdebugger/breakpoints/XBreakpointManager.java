// Stand-in for the host debugger's breakpoint store of a project; tells its listeners of changes
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManager {
  public interface Listener {
    void breakpointAdded(XBreakpoint<?> breakpoint);
    void breakpointRemoved(XBreakpoint<?> breakpoint);
    void breakpointChanged(XBreakpoint<?> breakpoint);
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
    LineBreakpoint<P> b = new LineBreakpoint<>();
    b.file = file;
    b.line = line;
    return add(b, type, properties);
  }

  public <P extends XBreakpointProperties> XBreakpoint<P> addBreakpoint(XBreakpointType<XBreakpoint<P>, P> type, P properties) {
    return add(new Breakpoint<>(), type, properties);
  }

  private <P extends XBreakpointProperties, B extends Breakpoint<P>> B add(B b, XBreakpointType<?, ?> type, P properties) {
    b.manager = this;
    b.type = type;
    b.properties = properties;
    breakpoints.add(b);
    for (Listener l : listeners) l.breakpointAdded(b);
    return b;
  }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) {
    if (breakpoints.remove(breakpoint)) for (Listener l : listeners) l.breakpointRemoved(breakpoint);
  }

  static class Breakpoint<P extends XBreakpointProperties> implements XBreakpoint<P> {
    XBreakpointManager manager;
    XBreakpointType<?, ?> type;
    P properties;
    volatile boolean enabled = true;
    volatile XExpression condition, logExpression;

    void changed() { if (manager.breakpoints.contains(this)) for (Listener l : manager.listeners) l.breakpointChanged(this); }
    @Override public XBreakpointType<?, ?> getType() { return type; }
    @Override public P getProperties() { return properties; }
    @Override public boolean isEnabled() { return enabled; }
    /**
     * Notifies listeners on every call, even when the flag is unchanged; the host breakpoint fires
     * a change only when the enabled state differs.
     */
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; changed(); }
    @Override public XSourcePosition getSourcePosition() { return null; }
    @Override public XExpression getConditionExpression() { return condition; }
    @Override public void setCondition(String text) { condition = text == null ? null : () -> text; changed(); }
    @Override public XExpression getLogExpressionObject() { return logExpression; }
    @Override public void setLogExpression(String text) { logExpression = text == null ? null : () -> text; changed(); }
  }

  static class LineBreakpoint<P extends XBreakpointProperties> extends Breakpoint<P> implements XLineBreakpoint<P> {
    VirtualFile file;
    int line;

    @Override public int getLine() { return line; }
    @Override public String getFileUrl() { return "file://" + file.getPath(); }
    @Override public XSourcePosition getSourcePosition() { return XDebuggerUtil.getInstance().createPosition(file, line); }
    @Override public String toString() { return file.getPath() + ":" + (line + 1); }
  }
}

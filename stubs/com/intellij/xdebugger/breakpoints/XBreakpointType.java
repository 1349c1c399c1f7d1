// Stand-in for the host debugger's breakpoint type (registered as an extension)
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class XBreakpointType<B extends XBreakpoint<P>, P extends XBreakpointProperties> {
  public static final ExtensionPointName<XBreakpointType<?, ?>> EXTENSION_POINT_NAME = new ExtensionPointName<>("com.intellij.xdebugger.breakpointType");
  private final String id;
  private final String title;

  protected XBreakpointType(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public final String getId() { return id; }

  public String getTitle() { return title; }

  public P createProperties() { return null; }
}

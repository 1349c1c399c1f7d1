// Stand-in for the host debugger's line breakpoint type
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class XLineBreakpointType<P extends XBreakpointProperties> extends XBreakpointType<XLineBreakpoint<P>, P> {
  protected XLineBreakpointType(String id, String title) { super(id, title); }

  /**
   * This stub returns null; the platform declares this method abstract, so each line breakpoint
   * type supplies its own.
   */
  public P createBreakpointProperties(VirtualFile file, int line) { return null; }
}

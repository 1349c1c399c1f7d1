// Stand-in for the host debugger's source position (minimal; the debugger stubs replace it)
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
  int getLine();
  int getOffset();
  VirtualFile getFile();
}

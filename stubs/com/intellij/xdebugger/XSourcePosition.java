// Stand-in for the host debugger's source position: a file with a 0-based line and offset
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
  int getLine();
  int getOffset();
  VirtualFile getFile();
}

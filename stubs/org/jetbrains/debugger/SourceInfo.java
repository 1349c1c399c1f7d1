// Stand-in for the script-debugger library's source position (Java, so both getter and property forms work)
package org.jetbrains.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.xdebugger.XSourcePosition;

public class SourceInfo implements XSourcePosition {
  private final VirtualFile file;
  private final int line, column, offset;
  private final String functionName;
  private final Url url;

  public SourceInfo(VirtualFile file, int line, int column, int offset, String functionName, Url url) {
    this.file = file; this.line = line; this.column = column; this.offset = offset; this.functionName = functionName; this.url = url;
  }
  public SourceInfo(VirtualFile file, int line, int column, int offset) { this(file, line, column, offset, null, null); }
  public SourceInfo(VirtualFile file, int line, int column) { this(file, line, column, -1, null, null); }

  @Override public VirtualFile getFile() { return file; }
  @Override public int getLine() { return line; }
  public int getColumn() { return column; }
  @Override public int getOffset() { return offset; }
  public String getFunctionName() { return functionName; }
  public Url getUrl() { return url; }
  @Override public String toString() { return file.getPath() + ":" + line + ":" + column; }
}

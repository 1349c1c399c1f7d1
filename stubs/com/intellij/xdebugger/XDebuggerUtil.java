// Stand-in for the host debugger's utilities: source positions over a file's text
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.StandardCharsets;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() { return INSTANCE; }

  public XSourcePosition createPosition(VirtualFile file, int line) { return line < 0 ? null : position(file, line, -1); }

  public XSourcePosition createPositionByOffset(VirtualFile file, int offset) { return offset < 0 ? null : position(file, -1, offset); }

  private static XSourcePosition position(VirtualFile file, int line, int offset) {
    return new XSourcePosition() {
      private int[] lineAndOffset;

      private synchronized int[] get() {
        if (lineAndOffset == null) {
          String text;
          // Reads the raw UTF-8 bytes rather than the host's document, so a CRLF file's \r
          // characters count in offsets here; host documents keep only \n.
          try { text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8); } catch (java.io.IOException e) { text = ""; }
          int l = 0, o = 0;
          while (o < text.length() && (line < 0 ? o < offset : l < line)) {
            if (text.charAt(o++) == '\n') l++;
          }
          lineAndOffset = new int[]{line < 0 ? l : line, offset < 0 ? o : offset};
        }
        return lineAndOffset;
      }

      @Override public int getLine() { return line >= 0 ? line : get()[0]; }
      @Override public int getOffset() { return get()[1]; }
      @Override public VirtualFile getFile() { return file; }
      @Override public String toString() { return file.getPath() + ":" + (getLine() + 1); }
    };
  }
}

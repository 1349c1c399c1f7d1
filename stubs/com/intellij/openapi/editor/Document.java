// Stand-in for the host platform's Document (minimal; the platform stubs replace it)
package com.intellij.openapi.editor;

public interface Document {
  CharSequence getCharsSequence();
  int getLineCount();
  int getLineStartOffset(int line);
  int getLineEndOffset(int line);
}

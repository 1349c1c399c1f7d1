// Stands in for the host platform's document.
package com.intellij.openapi.editor;

public interface Document {
  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);
}

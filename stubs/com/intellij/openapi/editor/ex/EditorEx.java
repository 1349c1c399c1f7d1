// Stands in for the host's extended editor.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

public class EditorEx extends Editor {
  public EditorEx(Document document) { super(document); }
}

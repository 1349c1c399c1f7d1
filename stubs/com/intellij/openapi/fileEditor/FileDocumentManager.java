// Stand-in for the host platform's FileDocumentManager (minimal; the platform stubs replace it)
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileDocumentManager {
  private static FileDocumentManager instance;
  public static FileDocumentManager getInstance() { return instance; }
  public abstract Document getDocument(VirtualFile file);
}

// Stand-in for the host platform's VirtualFile (minimal; the platform stubs replace it)
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public abstract String getPath();
  public String getUrl() { return "file://" + getPath(); }
  public abstract byte[] contentsToByteArray() throws java.io.IOException;
}

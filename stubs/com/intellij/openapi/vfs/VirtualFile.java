// Stands in for the host platform's virtual file.
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract byte[] contentsToByteArray();

  public String getExtension() {
    int i = getName().lastIndexOf('.');
    return i < 0 ? null : getName().substring(i + 1);
  }
}

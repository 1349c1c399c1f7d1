// Stand-in for the host platform's local file system (minimal; the platform stubs replace it)
package com.intellij.openapi.vfs;

public abstract class LocalFileSystem {
  private static LocalFileSystem instance;
  public static LocalFileSystem getInstance() { return instance; }
  public abstract VirtualFile findFileByPath(String path);
}

// Stand-in for the host platform's remote (http) virtual file.
package com.intellij.openapi.vfs.impl.http;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class HttpVirtualFile extends VirtualFile {
  public abstract RemoteFileInfo getFileInfo();
}

// Stand-in for the host platform's virtual file manager: finds local files by their file:// URL.
package com.intellij.openapi.vfs;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static VirtualFileManager getInstance() { return INSTANCE; }

  public VirtualFile findFileByUrl(String url) {
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(url.substring("file://".length())) : null;
  }
}

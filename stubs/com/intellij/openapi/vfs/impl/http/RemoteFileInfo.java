// Stand-in for the host platform's download state of a remote file.
package com.intellij.openapi.vfs.impl.http;

public interface RemoteFileInfo {
  RemoteFileState getState();
}

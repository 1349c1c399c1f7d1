// Stand-in for the host platform's download states of a remote file.
package com.intellij.openapi.vfs.impl.http;

public enum RemoteFileState {
  DOWNLOADING_NOT_STARTED, DOWNLOADING_IN_PROGRESS, DOWNLOADED, ERROR_OCCURRED
}

// Stand-in for the host platform's project: a directory that is its content root.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project {
  String getBasePath();

  default VirtualFile getBaseDir() { return LocalFileSystem.getInstance().findFileByPath(getBasePath()); }
  default String getName() { return getBaseDir().getName(); }
  /**
   * Never disposed in this stub.
   */
  default boolean isDisposed() { return false; }
  default com.intellij.util.messages.MessageBus getMessageBus() { return com.intellij.util.messages.MessageBus.of(this); }
}

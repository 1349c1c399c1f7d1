// Stand-in for the host platform's virtual file: a file or directory with a name, path, parent, children and contents.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import java.io.IOException;

public abstract class VirtualFile {
  public abstract String getName();
  public abstract String getPath();
  public abstract VirtualFile getParent();
  public abstract boolean isDirectory();
  public abstract VirtualFile[] getChildren();
  public abstract byte[] contentsToByteArray() throws IOException;

  public CharSequence getNameSequence() { return getName(); }
  public boolean isInLocalFileSystem() { return false; }
  public boolean isCaseSensitive() { return true; }
  public String getCanonicalPath() { return getPath(); }
  public VirtualFile getCanonicalFile() { return this; }
  /**
   * Does nothing here, while the platform reloads the file's state from disk.
   */
  public void refresh(boolean asynchronous, boolean recursive) {}

  /**
   * The platform takes the type from its registered file types, but this one only wraps the
   * lower-cased extension.
   */
  public FileType getFileType() {
    String name = getName();
    String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    return () -> extension;
  }

  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    VirtualFile file = this;
    for (String name : relativePath.split("/")) {
      if (file == null) return null;
      if (name.isEmpty() || name.equals(".")) continue;
      file = name.equals("..") ? file.getParent() : file.findChild(name);
    }
    return file;
  }

  @Override
  public String toString() { return getClass().getSimpleName() + ": " + getPath(); }
}

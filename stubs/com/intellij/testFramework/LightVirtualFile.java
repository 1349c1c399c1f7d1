// Stand-in for the host platform's in-memory virtual file.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String name;
  private CharSequence content;

  public LightVirtualFile(String name, CharSequence content) {
    this.name = name;
    this.content = content;
  }

  /**
   * The language is ignored, whereas the platform uses it to choose the file type.
   */
  public LightVirtualFile(String name, com.intellij.lang.Language language, CharSequence content) { this(name, content); }

  public CharSequence getContent() { return content; }

  @Override public String getName() { return name; }
  @Override public String getPath() { return "/" + name; }
  @Override public VirtualFile getParent() { return null; }
  @Override public boolean isDirectory() { return false; }
  @Override public VirtualFile[] getChildren() { return new VirtualFile[0]; }
  @Override public byte[] contentsToByteArray() { return content.toString().getBytes(StandardCharsets.UTF_8); }
}

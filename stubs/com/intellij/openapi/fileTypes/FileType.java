// Stand-in for the host platform's file type, known by its default extension.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getDefaultExtension();
}

// Stand-in for the host platform's path utilities.
package com.intellij.util;

public class PathUtil {
  public static String getFileExtension(String name) {
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }
}

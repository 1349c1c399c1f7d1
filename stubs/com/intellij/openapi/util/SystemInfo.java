// Stand-in for the host platform's facts about the system.
package com.intellij.openapi.util;

public class SystemInfo {
  private static final String OS = System.getProperty("os.name");
  public static final boolean isFileSystemCaseSensitive = !OS.startsWith("Windows") && !OS.startsWith("Mac");
}

// Stand-in for the host platform's access to the one application.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static final Application APPLICATION = new Application();

  public static Application getApplication() { return APPLICATION; }
}

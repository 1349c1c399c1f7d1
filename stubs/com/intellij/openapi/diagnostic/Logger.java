// Stand-in for the host platform's logger: prints to standard error.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String category;

  private Logger(String category) { this.category = category; }

  /**
   * The category is the simple name; IntelliJ uses '#' and the full class name.
   */
  public static Logger getInstance(Class<?> cl) { return new Logger(cl.getSimpleName()); }

  public boolean isDebugEnabled() { return Boolean.getBoolean("idea.log.debug"); }
  public void debug(String message) { debug(message, null); }
  public void debug(String message, Throwable t) { if (isDebugEnabled()) print("DEBUG", message, t); }
  public void info(String message) { print("INFO", message, null); }
  public void warn(String message) { print("WARN", message, null); }
  public void warn(String message, Throwable t) { print("WARN", message, t); }
  public void error(Throwable t) { print("ERROR", String.valueOf(t), t); }

  public boolean assertTrue(boolean value) {
    if (!value) print("ERROR", "Assertion failed", new Throwable());
    return value;
  }

  private void print(String level, String message, Throwable t) {
    System.err.println(level + " - " + category + " - " + message);
    if (t != null) t.printStackTrace(System.err);
  }
}

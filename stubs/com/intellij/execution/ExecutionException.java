// Stand-in for the host's error of starting a run
package com.intellij.execution;

public class ExecutionException extends Exception {
  public ExecutionException(String message) { super(message); }
  public ExecutionException(String message, Throwable cause) { super(message, cause); }
}

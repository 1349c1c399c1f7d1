// Stand-in for the host platform's non-blocking read action: runs its task synchronously.
package com.intellij.openapi.application;

import com.intellij.openapi.project.Project;
import java.util.concurrent.Callable;

public class NonBlockingReadAction<T> {
  private final Callable<? extends T> task;

  NonBlockingReadAction(Callable<? extends T> task) { this.task = task; }

  /**
   * Ignores project; host awaits smart mode.
   */
  public NonBlockingReadAction<T> inSmartMode(Project project) { return this; }

  public T executeSynchronously() {
    try {
      return task.call();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

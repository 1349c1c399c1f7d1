// Stand-in for the host platform's read actions: plain calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import java.util.concurrent.Callable;

public class ReadAction {
  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E { return action.compute(); }

  public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) { return new NonBlockingReadAction<>(task); }
}

// Stand-in for the host platform's thread-safe list.
package com.intellij.util.containers;

import java.util.List;

public interface ConcurrentList<E> extends List<E> {
}

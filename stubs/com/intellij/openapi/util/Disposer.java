// Stand-in for the host platform's disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();

  /**
   * A parent that is already disposed is accepted here; IntelliJ throws
   * IncorrectOperationException.
   */
  public static void register(Disposable parent, Disposable child) {
    synchronized (children) {
      children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    }
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> list;
    synchronized (children) {
      list = children.remove(disposable);
      children.values().forEach(l -> l.removeIf(d -> d == disposable));
    }
    if (list != null) {
      for (int i = list.size() - 1; i >= 0; i--) dispose(list.get(i));
    }
    disposable.dispose();
  }
}

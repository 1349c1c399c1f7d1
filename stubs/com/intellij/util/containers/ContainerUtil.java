// Stand-in for the host platform's container factory: concurrent list and map.
package com.intellij.util.containers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerUtil {
  public static <T> ConcurrentList<T> createConcurrentList() { return new CopyOnWriteList<>(); }

  public static <K, V> ConcurrentMap<K, V> newConcurrentMap() { return new ConcurrentHashMap<>(); }

  private static final class CopyOnWriteList<T> extends CopyOnWriteArrayList<T> implements ConcurrentList<T> {
  }
}

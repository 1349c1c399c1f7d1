// Stand-in for the host platform's computation returning a value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}

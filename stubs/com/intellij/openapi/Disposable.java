// Stand-in for the host platform's Disposable
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}

// Stand-in for the host platform's Disposable (minimal; the platform stubs replace it)
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}

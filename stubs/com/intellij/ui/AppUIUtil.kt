// Stand-in for the host's UI thread helpers: the UI thread is the calling thread here
package com.intellij.ui

object AppUIUtil {
  @JvmStatic fun invokeOnEdt(runnable: Runnable) = runnable.run()
}

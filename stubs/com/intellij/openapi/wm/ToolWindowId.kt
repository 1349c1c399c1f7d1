// Stand-in for the host's tool window ids
package com.intellij.openapi.wm

object ToolWindowId {
  const val RUN = "Run"
  const val DEBUG = "Debug"
}

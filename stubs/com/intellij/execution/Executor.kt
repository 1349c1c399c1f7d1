// Stand-in for the host's executors (Run and Debug), named by the tool window they use
package com.intellij.execution

class Executor(val id: String) {
  companion object {
    @JvmField val RUN = Executor("Run")
    @JvmField val DEBUG = Executor("Debug")
  }
}

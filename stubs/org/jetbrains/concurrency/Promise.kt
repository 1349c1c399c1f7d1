// Stand-in for the script-debugger library's promises (minimal; the library stubs replace it)
package org.jetbrains.concurrency

interface Promise<T> {
  fun onProcessed(handler: (T?) -> Unit): Promise<T>
}

// Stands in for the script-debugger library's promise.
package org.jetbrains.concurrency

interface Promise<T> {
  fun <R> then(done: (T) -> R): Promise<R>

  fun blockingGet(timeout: Int): T?
}

// Stands in for the script-debugger library's promise helpers.
package org.jetbrains.concurrency

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {
    override fun <R> then(done: (T) -> R) = resolvedPromise(done(value))

    override fun blockingGet(timeout: Int) = value
  }
}

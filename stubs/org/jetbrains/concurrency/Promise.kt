// Stand-in for the script-debugger library's promises (org.jetbrains.concurrency), bridged to kotlinx.coroutines
package org.jetbrains.concurrency

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

interface Promise<T> {
  val isSucceeded: Boolean
  val isPending: Boolean
  fun onSuccess(handler: (T) -> Unit): Promise<T>
  fun onError(handler: (Throwable) -> Unit): Promise<T>
  fun onProcessed(handler: (T?) -> Unit): Promise<T>
  fun <R> then(done: (T) -> R): Promise<R>
  fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R>
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

class MessageError(message: String) : RuntimeException(message)

fun Throwable.isMessageError(): Boolean = this is MessageError

open class AsyncPromise<T> : Promise<T> {
  private var done = false
  private var value: T? = null
  private var error: Throwable? = null
  private val handlers = ArrayList<(T?, Throwable?) -> Unit>()
  private val latch = CountDownLatch(1)
  override val isSucceeded get() = synchronized(this) { done && error == null }
  override val isPending get() = synchronized(this) { !done }
  fun setResult(value: T) { complete(value, null) }
  fun setError(error: Throwable): Boolean = complete(null, error)
  fun setError(message: String) = setError(MessageError(message))
  private fun complete(v: T?, e: Throwable?): Boolean {
    val list = synchronized(this) {
      if (done) return false
      done = true; value = v; error = e
      ArrayList(handlers).also { handlers.clear() }
    }
    latch.countDown()
    list.forEach { call(it) }
    return true
  }
  private fun call(h: (T?, Throwable?) -> Unit) = try { h(value, error) } catch (t: Throwable) { t.printStackTrace() }
  private fun whenDone(h: (T?, Throwable?) -> Unit): AsyncPromise<T> = apply {
    if (synchronized(this) { done || !handlers.add(h) }) call(h)
  }
  @Suppress("UNCHECKED_CAST")
  override fun onSuccess(handler: (T) -> Unit) = whenDone { v, e -> if (e == null) handler(v as T) }
  override fun onError(handler: (Throwable) -> Unit) = whenDone { _, e -> if (e != null) handler(e) }
  override fun onProcessed(handler: (T?) -> Unit) = whenDone { v, _ -> handler(v) }
  @Suppress("UNCHECKED_CAST")
  override fun <R> then(done: (T) -> R): Promise<R> = AsyncPromise<R>().also { p ->
    whenDone { v, e -> if (e != null) p.setError(e) else try { p.setResult(done(v as T)) } catch (t: Throwable) { p.setError(t) } }
  }
  @Suppress("UNCHECKED_CAST")
  override fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R> = AsyncPromise<R>().also { p ->
    whenDone { v, e ->
      if (e != null) p.setError(e)
      else try { done(v as T).onSuccess { p.setResult(it) }.onError { p.setError(it) } } catch (t: Throwable) { p.setError(t) }
    }
  }
  override fun blockingGet(timeout: Int, unit: TimeUnit): T? {
    if (!latch.await(timeout.toLong(), unit)) throw TimeoutException()
    error?.let { throw it }
    return value
  }
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().apply { setResult(value) }
@Suppress("UNCHECKED_CAST") @JvmName("resolvedPromiseOf")
fun <T> resolvedPromise(): Promise<T> = resolvedPromise(null as T)
fun resolvedPromise(): Promise<Any?> = resolvedPromise(null)
fun <T> nullPromise(): Promise<T?> = resolvedPromise(null)
fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().apply { setError(error) }
fun <T> rejectedPromise(error: String = "rejected"): Promise<T> = rejectedPromise(MessageError(error))

fun <T> Promise<T>.thenAsyncAccept(handler: (T) -> Promise<*>): Promise<Any?> = thenAsync { @Suppress("UNCHECKED_CAST") (handler(it) as Promise<Any?>) }

fun <T> Collection<Promise<T>>.collectResults(ignoreErrors: Boolean = false): Promise<List<T>> {
  val result = AsyncPromise<List<T>>()
  if (isEmpty()) return result.apply { setResult(emptyList()) }
  val values = arrayOfNulls<Any?>(size)
  val left = AtomicInteger(size)
  forEachIndexed { i, p ->
    p.onSuccess { values[i] = it }.onError { if (!ignoreErrors) result.setError(it) }
      .onProcessed { if (left.decrementAndGet() == 0) @Suppress("UNCHECKED_CAST") result.setResult(values.toList() as List<T>) }
  }
  return result
}

object Promises {
  @JvmStatic fun <T> resolvedPromise(value: T): Promise<T> = org.jetbrains.concurrency.resolvedPromise(value)
  @JvmStatic fun <T> rejectedPromise(error: String = "rejected"): Promise<T> = org.jetbrains.concurrency.rejectedPromise(error)
  @JvmStatic fun <T> all(promises: Collection<Promise<*>>, totalResult: T, ignoreErrors: Boolean = false): Promise<T> =
    @Suppress("UNCHECKED_CAST") (promises as Collection<Promise<Any?>>).collectResults(ignoreErrors).then { totalResult }
}

suspend fun <T> Promise<T>.await(): T = suspendCancellableCoroutine { c ->
  onSuccess { c.resume(it) }.onError { c.resumeWithException(it) }
}

fun <T> Promise<T>.asDeferred(): Deferred<T> = CompletableDeferred<T>().also { d -> onSuccess { d.complete(it) }.onError { d.completeExceptionally(it) } }

fun Job.asPromise(): Promise<Any?> = AsyncPromise<Any?>().also { p ->
  invokeOnCompletion { e -> if (e == null) p.setResult(Unit) else p.setError(e) }
}

fun <T> Deferred<T>.asPromise(): Promise<T> = AsyncPromise<T>().also { p ->
  invokeOnCompletion { e -> if (e == null) @Suppress("OPT_IN_USAGE") p.setResult(getCompleted()) else p.setError(e) }
}

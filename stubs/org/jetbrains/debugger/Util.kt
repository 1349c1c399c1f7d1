// Stand-in for the script-debugger library's helpers (org.jetbrains.debugger): messages, error reporting
package org.jetbrains.debugger

import com.intellij.xdebugger.XDebugSession
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CancellationException

object ScriptDebuggerBundle {
  private val messages = mapOf(
    "notification.content.paused.in.debugger" to "Paused in debugger",
    "notification.content.cannot.pause" to "Cannot pause",
  )
  /**
   * Extra arguments are ignored in this stub, unlike the library's bundle, which formats them into
   * the message it looks up.
   */
  @JvmStatic fun message(key: String, vararg params: Any?): String = messages[key] ?: key
}

class RejectErrorReporter @JvmOverloads constructor(private val session: XDebugSession, private val description: String? = null) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    if (error !is CancellationException) session.reportError((description?.let { "$it: " } ?: "") + (error.message ?: error.toString()))
  }
}

fun <T> Promise<T>.onSuccess(context: SuspendContext<*>, handler: (T) -> Unit): Promise<T> =
  onSuccess { if (context.vm.suspendContextManager.context === context) handler(it) }

fun <T> Promise<T>.onError(context: SuspendContext<*>, handler: (Throwable) -> Unit): Promise<T> =
  onError { if (context.vm.suspendContextManager.context === context) handler(it) }

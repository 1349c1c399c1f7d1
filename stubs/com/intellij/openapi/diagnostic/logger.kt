// Stand-in for the host platform's logger functions.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <T> Logger.runAndLogException(block: () -> T): T? =
  try {
    block()
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    error(e)
    null
  }

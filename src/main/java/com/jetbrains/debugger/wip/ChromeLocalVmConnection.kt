package com.jetbrains.debugger.wip

import com.intellij.openapi.diagnostic.logger

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.withTimeoutOrNull

import org.jetbrains.concurrency.await
import org.jetbrains.concurrency.isMessageError
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.protocol.WipRequest

private const val EMPTY_PAGE_URL = "about:blank"

class ChromeLocalVmConnection

const val CHROME_DEBUGGER_PORT_PROPERTY = "js.chrome.debugger.port"

private val SESSION_SHUTDOWN_REQUEST_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
private val LOG = logger<ChromeLocalVmConnection>()

/**
 * Shutdown must not hang, so after 5 seconds without a reply a warning is logged and the method
 * returns normally.
 */
suspend fun WipCommandProcessor.sendCloseRequest(request: WipRequest<Unit>, errorMessage: String) {
  try {
    LOG.info("Sending close request ${request.methodName}")
    val domainResult = withTimeoutOrNull(SESSION_SHUTDOWN_REQUEST_TIMEOUT) {
      send(request).await()
    }

    if (domainResult == null) {
      LOG.warn("Request timeout ${request.methodName}")
      return
    }
  }
  catch (e: Exception) {
    // Cancellation is rethrown so the caller's coroutine still stops; only protocol message errors
    // are logged, and all other failures propagate.
    if (e is CancellationException) {
      throw e
    }
    else if (e.isMessageError()) {
      LOG.warn(errorMessage, e)
    }
    else {
      throw e
    }
  }
}

/**
 * Returns null for a null value or a name that is not a constant of T, instead of throwing
 * IllegalArgumentException.
 */
inline fun <reified T : Enum<T>> valueOfOrNull(value: String?): T? = if (value == null) null else try {
  enumValueOf<T>(value)
}
catch (e: IllegalArgumentException) {
  null
}

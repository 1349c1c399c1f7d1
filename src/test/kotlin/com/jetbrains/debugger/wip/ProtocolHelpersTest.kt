/*
 * Checks protocol helpers against hand-built events. It covers how sendCloseRequest reacts to
 * success, silence and failure, tolerant enum parsing, message equality per event type, and
 * recognition of worker log entries. Events are parsed with Gson from JSON strings holding only
 * the fields each case needs.
 */
package com.jetbrains.debugger.wip

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.MessageError
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.log.LogEntryValue
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CancellationException

class ProtocolHelpersTest {
  private fun json(text: String) = JsonParser.parseString(text).asJsonObject

  /**
   * Runs sendCloseRequest on a processor whose send always returns answer, capturing everything
   * written to System.err during the call. The original stream is restored even when the call
   * throws, and the captured text is returned.
   */
  private fun closeWith(answer: Promise<Unit>): String {
    val processor = object : WipCommandProcessor() {
      @Suppress("UNCHECKED_CAST")
      override fun <T> send(request: WipRequest<T>) = answer as Promise<T>
    }
    val err = System.err
    val out = ByteArrayOutputStream()
    System.setErr(PrintStream(out, true))
    try {
      runBlocking { processor.sendCloseRequest(WipRequest("Browser.close"), "close failed") }
    }
    finally {
      System.setErr(err)
    }
    return out.toString()
  }

  @Test
  fun sendCloseRequestWaitsLogsOrThrows() {
    // A resolved answer logs no warning.
    assertFalse(closeWith(resolvedPromise(Unit)).contains("WARN"))
    // An answer that never settles makes the call give up with a timeout warning instead of
    // blocking.
    assertTrue(closeWith(AsyncPromise()).contains("WARN - ChromeLocalVmConnection - Request timeout Browser.close"))
    // A MessageError is logged with the given message and not thrown.
    assertTrue(closeWith(rejectedPromise(MessageError("gone"))).contains("WARN - ChromeLocalVmConnection - close failed"))
    // Other failures, cancellation included, reach the caller.
    assertThrows(IllegalStateException::class.java) { closeWith(rejectedPromise(IllegalStateException())) }
    assertThrows(CancellationException::class.java) { closeWith(rejectedPromise(CancellationException())) }
  }

  @Test
  fun valueOfOrNullParsesWithoutThrowing() {
    // The name must match the constant exactly; a lowercase name or null gives null rather than an
    // exception.
    assertEquals(LogEntryValue.Level.ERROR, valueOfOrNull<LogEntryValue.Level>("ERROR"))
    assertNull(valueOfOrNull<LogEntryValue.Level>("error"))
    assertNull(valueOfOrNull<LogEntryValue.Level>(null))
  }

  @Test
  fun messagesEqualPerEventType() {
    fun call(frames: String, args: String?) = ConsoleAPICalledEventData(json(
      """{"type": "log", "executionContextId": 1, "stackTrace": {"callFrames": [$frames]}${args?.let { ", \"args\": $it" } ?: ""}}"""))
    val top = """{"functionName": "f", "url": "a.js", "lineNumber": 3, "columnNumber": 2}"""
    // Console calls compare only the top stack frame, so an extra frame below it does not matter.
    assertTrue(messagesEquals(call("$top, {}", """[{"value": 1}]"""), call(top, """[{"value": 1}]""")))
    // Object arguments with different object ids make different messages.
    assertFalse(messagesEquals(call(top, """[{"type": "object", "objectId": "1"}]"""), call(top, """[{"type": "object", "objectId": "2"}]""")))
    // An empty args array and a missing args field are not equal.
    assertFalse(messagesEquals(call(top, "[]"), call(top, null)))
    // A different function name in the top frame makes the messages differ.
    assertFalse(messagesEquals(call(top, "[]"), call("""{"functionName": "g", "url": "a.js", "lineNumber": 3, "columnNumber": 2}""", "[]")))

    // Log entries differ by text, thrown exceptions by line and added messages by level.
    fun entry(text: String) = EntryAddedEventData(json("""{"entry": {"source": "network", "level": "error", "text": "$text", "url": "u", "lineNumber": 1}}"""))
    assertTrue(messagesEquals(entry("404"), entry("404")))
    assertFalse(messagesEquals(entry("404"), entry("500")))
    fun thrown(line: Int) = ExceptionThrownEventData(json("""{"exceptionDetails": {"text": "Uncaught", "url": "a.js", "lineNumber": $line, "columnNumber": 0}}"""))
    assertTrue(messagesEquals(thrown(1), thrown(1)))
    assertFalse(messagesEquals(thrown(1), thrown(2)))
    fun added(level: String) = MessageAddedEventData(json("""{"message": {"level": "$level", "text": "t", "line": 1, "column": 1, "parameters": [{"value": 1}]}}"""))
    assertTrue(messagesEquals(added("log"), added("log")))
    assertFalse(messagesEquals(added("log"), added("warning")))
    // Events of different types compare unequal.
    assertFalse(messagesEquals(thrown(1), entry("404")))
  }

  @Test
  fun onlyLogEntriesOfKnownWorkersAreWorkerMessages() {
    // The VM knows only worker w1.
    val vm = WipVm().apply { workerIds.add("w1") }
    fun entry(source: String, worker: String) = EntryAddedEventData(json("""{"entry": {"source": "$source", "level": "info", "text": "t", "workerId": "$worker"}}"""))
    // A message counts only when it has both the worker source and a known worker id.
    assertTrue(isWorkerMessage(entry("worker", "w1"), vm))
    assertFalse(isWorkerMessage(entry("worker", "w2"), vm))
    assertFalse(isWorkerMessage(entry("javascript", "w1"), vm))
  }
}

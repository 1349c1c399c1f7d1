package com.jetbrains.debugger.wip

import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.log.LogEntryValue
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

private const val BlackBoxCacheMaxSize = 3000L

/**
 * Only worker-sourced log entries count, and only when the VM still knows that worker; the cast
 * assumes a WipVm whenever such an entry arrives.
 */
internal fun isWorkerMessage(message: Any, vm: Vm?): Boolean {
  return when {
  message is EntryAddedEventData && message.entry().source() == LogEntryValue.Source.WORKER -> (vm as WipVm).hasWorker(message.entry().workerId)
  else -> false
  }
}

/**
 * Used to spot repeated console messages. Each event type compares only its own fields, and
 * messages of different or unknown types are never equal.
 */
internal fun messagesEquals(m1: Any, m2: Any): Boolean {
  if (m1 is ConsoleAPICalledEventData) {
    if (m2 !is ConsoleAPICalledEventData) {
      return false
    }
    if (m1.type() != m2.type() || m1.executionContextId != m2.executionContextId) {
      return false
    }
    // Only the top call frame is compared, so two messages logged from the same place match even
    // if deeper frames differ.
    val stackTrace1 = m1.stackTrace?.callFrames()?.getOrNull(0)
    val stackTrace2 = m2.stackTrace?.callFrames()?.getOrNull(0)
    if (stackTrace1 != stackTrace2) {
      return false
    }
    // Arguments match by primitive value and remote object id, so separate objects with equal
    // contents stay distinct.
    return listsAreEqual(m1.args(), m2.args(), { a1: RemoteObjectValue, a2: RemoteObjectValue -> a1.value() == a2.value() && a1.objectId == a2.objectId})
  }
  else if (m1 is EntryAddedEventData) {
    if (m2 !is EntryAddedEventData) {
      return false
    }
    val e1 = m1.entry()
    val e2 = m2.entry()

    return e1.lineNumber == e2.lineNumber &&
           e1.source() === e2.source() &&
           e1.level() === e2.level() &&
           e1.url == e2.url &&
           e1.text() == e2.text()
  }
  else if (m1 is ExceptionThrownEventData) {
    if (m2 !is ExceptionThrownEventData) {
      return false
    }
    val e1 = m1.exceptionDetails()
    val e2 = m2.exceptionDetails()

    return e1.url == e2.url &&
           e1.lineNumber == e2.lineNumber &&
           e1.columnNumber == e2.columnNumber &&
           e1.text() == e2.text()
  }
  else if (m1 is MessageAddedEventData) {
    if (m2 !is MessageAddedEventData) {
      return false
    }
    val e1 = m1.message()
    val e2 = m2.message()

    return e1.executionContextId == e2.executionContextId &&
           e1.line == e2.line &&
           e1.column == e2.column &&
           e1.level() === e2.level() &&
           e1.url == e2.url &&
           e1.text() == e2.text() &&
           e1.parameters == e2.parameters
  }
  else {
    return false
  }
}

/**
 * Two null lists are equal; a null list never equals a non-null one, even an empty one.
 */
private inline fun <T> listsAreEqual(a1: List<T>?, a2: List<T>?, comparator: (T, T) -> Boolean): Boolean {
  if (a1 == null || a2 == null) {
    return a1 == null && a2 == null
  }
  else if (a1.size != a2.size) {
    return false
  }
  for (i in a1.indices) {
    if (!(comparator(a1.get(i), a2.get(i)))) {
      return false
    }
  }
  return true
}

/*
 * Output target of ConsolePrinterImpl. An entry begins with startMessage and is filled by print
 * calls, which can be wrapped in runInBatch.
 */
package com.intellij.javascript.debugger.console

interface MessagePrinter {
  fun clear()
  fun print(tokens: List<PrintableEntity>)
  fun print(token: PrintableEntity)
  fun increaseLastMessageRepeatCount()
  fun runInBatch(block: () -> Unit)
  fun startTrace()
  fun endTrace()
  fun startMessage(type: MessageType, level: String, source: String)
  fun startGroup(groupName: String, collapsed: Boolean)
  fun endGroup()
}

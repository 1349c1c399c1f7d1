/*
 * Feeds console API events, built from JSON, through a ConsolePrinter whose output methods append
 * short strings to printed, then compares the whole sequence. The events cover printing before
 * start, repeated and differing messages, groups and disabling.
 */
package com.intellij.javascript.debugger.console

import com.google.gson.JsonParser
import com.intellij.javascript.debugger.chrome.wip.WipConsoleAPICalled
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.junit.Assert.assertEquals
import org.junit.Test

class ConsolePrinterTest {
  private val printed = mutableListOf<String>()
  private val vm = WipVm(WipCommandProcessor(), object : DebugEventListener {})

  private val printer = object : ConsolePrinter(ConsolePrinterSettings()) {
    // Each entry is recorded as its level plus the joined token texts; repeats, group starts and
    // group ends get their own markers.
    override fun printEntry(type: MessageType, level: String, source: String, tokens: List<PrintableEntity>, trace: List<PrintableEntity>) {
      printed += "$level ${tokens.joinToString("") { it.text }}"
    }
    override fun increaseRepeatCount() { printed += "repeat" }
    override fun printGroupStart(name: String, collapsed: Boolean) { printed += "group $name" }
    override fun printGroupEnd() { printed += "end" }
  }

  private fun call(type: String, args: String, line: Int = 3) = WipConsoleAPICalled(ConsoleAPICalledEventData(JsonParser.parseString(
    """{"type":"$type","executionContextId":1,"args":[$args],
       "stackTrace":{"callFrames":[{"functionName":"f","url":"a.js","lineNumber":$line,"columnNumber":0}]}}""").asJsonObject), vm)

  @Test
  fun repeatsCountUpUntilAnotherMessage() {
    printer.print(call("log", """{"type":"string","value":"%s is %d"},{"type":"string","value":"x"},{"type":"number","value":5}"""))
    // Nothing is printed before start().
    assertEquals(emptyList<String>(), printed)
    printer.start()
    printer.print(call("log", """{"type":"string","value":"%s is %d"},{"type":"string","value":"x"},{"type":"number","value":5}"""))
    // Differs only in its frame line, so it prints as a new entry at a.js:5 instead of counting as
    // a repeat.
    printer.print(call("log", """{"type":"string","value":"%s is %d"},{"type":"string","value":"x"},{"type":"number","value":5}""", line = 4))
    printer.print(call("startGroup", """{"type":"string","value":"g"}"""))
    printer.print(call("warning", """{"type":"object","description":"Object","objectId":"1"}"""))
    // The same object id counts as a repeat, while the next call's different object id makes a new
    // entry.
    printer.print(call("warning", """{"type":"object","description":"Object","objectId":"1"}"""))
    printer.print(call("warning", """{"type":"object","description":"Object","objectId":"2"}"""))
    printer.print(call("endGroup", ""))
    // Once disabled, the error call is dropped.
    printer.isEnabled = false
    printer.print(call("error", """{"type":"string","value":"off"}"""))
    // The format string has x substituted for %s and 5 for %d.
    assertEquals(listOf("log x is 5  a.js:4", "repeat", "log x is 5  a.js:5", "group g", "warning Object  a.js:4", "repeat",
                        "warning Object  a.js:4", "end"), printed)
  }
}

package com.intellij.javascript.debugger.console

/** [accepts] decides which console messages are printed at all. */
class ConsolePrinterSettings(val accepts: (ConsoleMessage) -> Boolean = { true })

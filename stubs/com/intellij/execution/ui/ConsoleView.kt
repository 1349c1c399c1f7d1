// Stands in for the host's console views (minimal; the console stubs replace it)
package com.intellij.execution.ui

interface ExecutionConsole

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)
}

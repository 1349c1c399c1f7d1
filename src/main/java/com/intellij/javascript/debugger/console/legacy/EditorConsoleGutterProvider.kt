package com.intellij.javascript.debugger.console.legacy

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.xdebugger.XDebugProcess

/**
 * The legacy console's gutter: marks the lines that hold typed input, under the printer's lock.
 * Line relationships are kept only where the process can compute them.
 */
class EditorConsoleGutterProvider(private val process: XDebugProcess, private val lock: Any, private val isLineRelationshipComputable: Boolean) {
  private val inputLines = mutableSetOf<Int>()

  fun textPrinted(line: Int, contentType: ConsoleViewContentType) = synchronized(lock) {
    // Only input lines are recorded, and only when line relationships are computable.
    if (isLineRelationshipComputable && contentType == ConsoleViewContentType.USER_INPUT) inputLines.add(line)
  }

  fun isInputLine(line: Int) = synchronized(lock) { line in inputLines }
}

// Stands in for the host's console content types (minimal; the platform stubs replace it)
package com.intellij.execution.ui

class ConsoleViewContentType(val name: String) {
  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
  }
}

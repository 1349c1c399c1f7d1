// Stands in for the host's text console builders.
package com.intellij.execution.filters

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

class TextConsoleBuilder(val project: Project) {
  /**
   * Ignores the project; the host's console is made for it.
   */
  fun getConsole(): ConsoleView = ConsoleViewImpl()
}

class TextConsoleBuilderFactory {
  fun createBuilder(project: Project) = TextConsoleBuilder(project)

  companion object {
    private val instance = TextConsoleBuilderFactory()
    @JvmStatic
    fun getInstance() = instance
  }
}

package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

/** The input side of the web console: its file, execute handler and project. */
class LanguageConsoleHelper(val virtualFile: LightVirtualFile, val executeActionHandler: JavaScriptDebuggerConsoleExecuteActionHandler, val project: Project) {
  /**
   * Read on each access, so the title follows the file's current name.
   */
  val title: String
    get() = virtualFile.name
}

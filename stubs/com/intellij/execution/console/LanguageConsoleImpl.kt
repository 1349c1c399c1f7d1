// Stands in for the host's language console: the text console plus an input document.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

open class LanguageConsoleImpl(private val project: Project, val title: String) : ConsoleViewImpl(), LanguageConsoleView {
  private val editor = EditorEx(Document(""))
  private var editable = true

  override fun getConsoleEditor(): EditorEx = editor
  override fun getProject(): Project = project
  override fun isEditable(): Boolean = editable
  override fun setEditable(editable: Boolean) {
    this.editable = editable
  }
}

// Stands in for the host's language console builder: its helper and history root type.
package com.intellij.execution.console

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

open class ConsoleRootType(val consoleTypeId: String)

class LanguageConsoleBuilder {
  class MyHelper(val project: Project, val title: String, val language: Language, val psiFileFactory: (VirtualFile, Project) -> PsiFile)

  class MyConsoleRootType(id: String) : ConsoleRootType(id)
}

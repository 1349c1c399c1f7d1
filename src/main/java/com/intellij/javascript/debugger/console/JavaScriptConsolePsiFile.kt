package com.intellij.javascript.debugger.console

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The console input's file, tied to the handler that evaluates it; the input has no PSI of its own. */
class JavaScriptConsolePsiFile(
  val project: Project,
  val virtualFile: VirtualFile,
  val executeActionHandler: JavaScriptDebuggerConsoleExecuteActionHandler,
) : PsiFile {
  override fun findElementAt(offset: Int): PsiElement? = null
}

package com.intellij.javascript.debugger.console

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The console input's file, tied to the handler that evaluates it; the input has no PSI of its own. */
class JavaScriptConsolePsiFile(
  private val project: Project,
  private val virtualFile: VirtualFile,
  val executeActionHandler: JavaScriptDebuggerConsoleExecuteActionHandler,
) : PsiFile {
  override fun getProject() = project
  override fun getVirtualFile() = virtualFile
  override fun getParent(): PsiElement? = null
  override fun getChildren(): Array<PsiElement> = emptyArray()
  /**
   * Empty text, a zero range and no elements: lookups in this file always find nothing.
   */
  override fun getText() = ""
  override fun getTextRange() = TextRange(0, 0)
  override fun findElementAt(offset: Int): PsiElement? = null
}

// Stands in for the script-debugger library's PSI visit at a source position.
package org.jetbrains.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XSourcePosition

object PsiVisitors {
  interface Visitor<T> {
    fun visit(position: XSourcePosition, elementAtStart: PsiElement, positionOffset: Int, document: Document): T?
  }

  @JvmStatic
  fun <T> visit(position: XSourcePosition, project: Project, defaultResult: T?, visitor: Visitor<T>): T? {
    val file = PsiManager.getInstance(project).findFile(position.file) ?: return defaultResult
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return defaultResult
    if (position.line !in 0 until document.lineCount) return defaultResult
    val offset = document.getLineStartOffset(position.line) + ((position as? SourceInfo)?.column ?: 0).coerceAtLeast(0)
    val element = file.findElementAt(offset) ?: return defaultResult
    return visitor.visit(position, element, offset, document)
  }
}

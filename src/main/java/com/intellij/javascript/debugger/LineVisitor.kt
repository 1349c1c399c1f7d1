/*
 * Base visitor that finds PSI elements on one source line, at or after a given offset, and passes
 * each to the subclass's visit methods. visit stores the document and position and climbs from the
 * start element to the first ancestor that begins before the offset and runs past the line end. It
 * then walks that ancestor's children. Subclasses may set isStopped to end the walk, and use
 * createSourcePosition to build results.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSReturnStatement
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XSourcePosition
import kotlin.properties.Delegates
import org.jetbrains.debugger.PsiVisitors
import org.jetbrains.debugger.SourceInfo

abstract class LineVisitor : JSElementVisitor(), PsiVisitors.Visitor<Any> {
  /**
   * Set in visit; reading it or position before visit runs throws, so createSourcePosition works
   * only during a visit.
   */
  protected var document by Delegates.notNull<Document>()
    private set
  protected var position by Delegates.notNull<XSourcePosition>()
    private set
  @JvmField
  protected var isStopped = false

  protected fun createSourcePosition(element: PsiElement): SourceInfo {
    val linePosition = position
    val offset = element.textOffset
    // Column is the distance from the line start: textOffset 134 on a line starting at 120 gives
    // column 14.
    return SourceInfo(linePosition.file, linePosition.line, offset - document.getLineStartOffset(linePosition.line), offset)
  }

  override fun visit(position: XSourcePosition, elementAtStart: PsiElement, positionOffset: Int, document: Document): Any? {
    this.document = document
    this.position = position
    val end = document.getLineEndOffset(position.line)
    var topmostPossibleParent: PsiElement? = elementAtStart
    while (topmostPossibleParent !== null && topmostPossibleParent !is PsiFile && (topmostPossibleParent.node.startOffset >= positionOffset || topmostPossibleParent.node.textRange.endOffset <= end)) {
      topmostPossibleParent = topmostPossibleParent.parent
    }

    topmostPossibleParent?.acceptChildren(object : BaseCollector() {
      private fun process(element: PsiElement): Boolean {
        if (isStopped) {
          return false
        }

        val range = element.node.textRange
        // Elements that end at or before the offset, or start at or after the line end, are
        // neither visited nor descended into.
        if (range.endOffset <= positionOffset || range.startOffset >= end) {
          return false
        }

        // Elements that overlap the offset but start before it are only descended into.
        if (range.startOffset >= positionOffset) {
          element.accept(this@LineVisitor)
        }
        return true
      }

      override fun visitJSReturnStatement(element: JSReturnStatement) {
        if (process(element)) {
          val expression = element.expression
          if (expression != null) {
            // Only the returned expression is visited and descended into.
            visitElement(expression)
          }
        }
      }

      override fun visitElement(element: PsiElement) {
        if (process(element)) {
          super.visitElement(element)
        }
      }
    })
    return null
  }
}

// Stands in for the JavaScript plug-in's PSI: elements over the AST of Rhino's parser.
package com.intellij.lang.javascript.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import java.util.IdentityHashMap
import org.mozilla.javascript.CompilerEnvirons
import org.mozilla.javascript.Context
import org.mozilla.javascript.ErrorReporter
import org.mozilla.javascript.EvaluatorException
import org.mozilla.javascript.Parser
import org.mozilla.javascript.ast.AstNode
import org.mozilla.javascript.ast.AstRoot
import org.mozilla.javascript.ast.FunctionCall
import org.mozilla.javascript.ast.FunctionNode
import org.mozilla.javascript.ast.InfixExpression
import org.mozilla.javascript.ast.ReturnStatement
import org.mozilla.javascript.ast.VariableInitializer

interface JSReturnStatement : PsiElement {
  val expression: PsiElement?
}

interface JSCallExpression : PsiElement {
  val methodExpression: PsiElement?
}

interface JSVariable : PsiElement

interface JSFunction : PsiElement {
  val name: String?
}

open class JSElementVisitor : PsiElementVisitor() {
  open fun visitJSReturnStatement(element: JSReturnStatement) = visitElement(element)

  open fun visitJSCallExpression(node: JSCallExpression) = visitElement(node)

  open fun visitJSVariable(node: JSVariable) = visitElement(node)
}

open class JSElementImpl(val ast: AstNode, file: JSFileImpl?) : PsiElement {
  protected val file: JSFileImpl = file ?: this as JSFileImpl

  override fun getParent(): PsiElement? = ast.parent?.let(file::wrap)

  override fun getChildren(): Array<PsiElement> {
    val children = ArrayList<PsiElement>()
    ast.visit { if (it !== ast) children.add(file.wrap(it)); it === ast }
    return children.toTypedArray()
  }

  override fun getTextRange() = TextRange(ast.absolutePosition, ast.absolutePosition + ast.length)

  override fun getText(): String = file.text.substring(textRange.startOffset, textRange.endOffset)

  /**
   * Functions and every element other than these three reach visitElement here, while the host's
   * visitor has methods of its own for them.
   */
  override fun accept(visitor: PsiElementVisitor) {
    val v = visitor as? JSElementVisitor
    when {
      v == null -> visitor.visitElement(this)
      this is JSReturnStatement -> v.visitJSReturnStatement(this)
      this is JSCallExpression -> v.visitJSCallExpression(this)
      this is JSVariable -> v.visitJSVariable(this)
      else -> v.visitElement(this)
    }
  }
}

class JSReturnStatementImpl(ast: ReturnStatement, file: JSFileImpl) : JSElementImpl(ast, file), JSReturnStatement {
  override val expression get() = (ast as ReturnStatement).returnValue?.let(file::wrap)
}

class JSCallExpressionImpl(ast: FunctionCall, file: JSFileImpl) : JSElementImpl(ast, file), JSCallExpression {
  override val methodExpression get() = (ast as FunctionCall).target?.let(file::wrap)
}

class JSVariableImpl(ast: VariableInitializer, file: JSFileImpl) : JSElementImpl(ast, file), JSVariable

class JSFunctionImpl(ast: FunctionNode, file: JSFileImpl) : JSElementImpl(ast, file), JSFunction {
  // An anonymous function takes the name it is assigned to: `var f = function`, `o.f = () =>`, `f: function`.
  override val name: String?
    get() {
      val parent = ast.parent
      val nameNode = (ast as FunctionNode).functionName ?: when {
        parent is VariableInitializer -> parent.target
        parent is InfixExpression && parent.right === ast -> parent.left
        else -> null
      }
      return nameNode?.let { file.wrap(it).text.substringAfterLast('.') }
    }
}

open class JSFileImpl @JvmOverloads constructor(private val project: Project, private val virtualFile: VirtualFile,
                                                private val source: String = String(virtualFile.contentsToByteArray(), Charsets.UTF_8)) : JSElementImpl(parse(source), null), PsiFile {
  private val elements = IdentityHashMap<AstNode, PsiElement>()

  @Synchronized
  fun wrap(node: AstNode): PsiElement = if (node === ast) this else elements.getOrPut(node) {
    when (node) {
      is ReturnStatement -> JSReturnStatementImpl(node, this)
      is FunctionCall -> JSCallExpressionImpl(node, this)
      is VariableInitializer -> JSVariableImpl(node, this)
      is FunctionNode -> JSFunctionImpl(node, this)
      else -> JSElementImpl(node, this)
    }
  }

  override fun getProject() = project

  override fun getVirtualFile() = virtualFile

  override fun getText() = source

  override fun getTextRange() = TextRange(0, source.length)

  /**
   * A file has no parent here; the host's file gives its directory.
   */
  override fun getParent(): PsiElement? = null
}

private fun parse(source: String): AstRoot {
  val environment = CompilerEnvirons()
  environment.languageVersion = Context.VERSION_ES6
  environment.setRecoverFromErrors(true)
  environment.isIdeMode = true
  // Syntax errors are dropped and parsing goes on, while the host's parser keeps them in the tree
  // as error elements.
  return Parser(environment, object : ErrorReporter {
    override fun warning(message: String?, sourceName: String?, line: Int, lineSource: String?, lineOffset: Int) {}

    override fun error(message: String?, sourceName: String?, line: Int, lineSource: String?, lineOffset: Int) {}

    override fun runtimeError(message: String?, sourceName: String?, line: Int, lineSource: String?, lineOffset: Int) =
      EvaluatorException(message, sourceName, line, lineSource, lineOffset)
  }).parse(source, "", 1)
}

// Stand-in for the script-debugger library's helpers (org.jetbrains.debugger): URLs, messages, error reporting, PSI line visits
package org.jetbrains.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CancellationException

object ScriptDebuggerUrls {
  @JvmStatic fun toFilePath(url: Url): String? = if (url.isInLocalFileSystem) url.path else null
  @JvmStatic fun newLocalFileUrl(path: String): Url = Urls.newLocalFileUrl(path)
  @JvmStatic fun parse(url: String): Url = if (url.startsWith("/")) Urls.newLocalFileUrl(url) else Urls.newFromEncoded(url)
}

object ScriptDebuggerBundle {
  private val messages = mapOf(
    "notification.content.paused.in.debugger" to "Paused in debugger",
    "notification.content.cannot.pause" to "Cannot pause",
  )
  @JvmStatic fun message(key: String, vararg params: Any?): String = messages[key] ?: key
}

class RejectErrorReporter @JvmOverloads constructor(private val session: XDebugSession, private val description: String? = null) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    if (error !is CancellationException) session.reportError((description?.let { "$it: " } ?: "") + (error.message ?: error.toString()))
  }
}

fun <T> Promise<T>.onSuccess(context: SuspendContext<*>, handler: (T) -> Unit): Promise<T> =
  onSuccess { if (context.vm.suspendContextManager.context === context) handler(it) }

fun <T> Promise<T>.onError(context: SuspendContext<*>, handler: (Throwable) -> Unit): Promise<T> =
  onError { if (context.vm.suspendContextManager.context === context) handler(it) }

object PsiVisitors {
  interface Visitor<T> {
    fun visit(position: XSourcePosition, elementAtStart: PsiElement, positionOffset: Int, document: Document): T?
  }

  @JvmStatic fun <T> visit(position: XSourcePosition, project: Project, defaultResult: T?, visitor: Visitor<T>): T? {
    val document = FileDocumentManager.getInstance().getDocument(position.file) ?: return defaultResult
    val file = PsiManager.getInstance(project).findFile(position.file) ?: return defaultResult
    if (position.line < 0 || position.line >= document.lineCount) return defaultResult
    val end = document.getLineEndOffset(position.line)
    var offset = position.offset.takeIf { it in document.getLineStartOffset(position.line)..end } ?: document.getLineStartOffset(position.line)
    val text = document.charsSequence
    while (offset < end && text[offset].isWhitespace()) offset++
    if (offset == end) return defaultResult
    val element = file.findElementAt(offset) ?: return defaultResult
    return visitor.visit(position, element, offset, document)
  }
}

// Stands in for the host platform's document implementation: line offsets of a text.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(private val text: CharSequence) : Document {
  private val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  override fun getLineCount() = starts.size

  override fun getLineNumber(offset: Int) = starts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }

  override fun getLineStartOffset(line: Int) = starts[line]

  override fun getLineEndOffset(line: Int) = if (line + 1 < starts.size) starts[line + 1] - 1 else text.length
}

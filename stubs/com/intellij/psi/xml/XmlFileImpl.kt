// Stand-in for the host platform's XML/HTML PSI: tags from a minimal tag scan (comments skipped, script/style raw text).
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

/**
 * A regex stands in for the platform's XML/HTML parser, so a '>' inside an attribute value ends
 * the tag early. Tags have only child tags, with no attribute or text elements.
 */
private val TAG = Regex("<!--.*?-->|<(/?)([A-Za-z][\\w:.-]*)[^>]*?(/?)>", RegexOption.DOT_MATCHES_ALL)

class XmlFileImpl(private val file: VirtualFile, private val project: Project) : XmlFile {
  private val text = String(file.contentsToByteArray())
  private val tags = ArrayList<PsiElement>()

  init {
    val open = ArrayList<XmlTagImpl>()
    var pos = 0
    while (true) {
      val match = TAG.find(text, pos) ?: break
      pos = match.range.last + 1
      val (closing, name, selfClosing) = match.destructured
      if (name.isEmpty()) continue
      if (closing.isEmpty()) {
        val tag = XmlTagImpl(name, open.lastOrNull() ?: this, text, match.range.first, pos)
        (open.lastOrNull()?.kids ?: tags).add(tag)
        if (selfClosing.isNotEmpty()) continue
        open.add(tag)
        if (name.equals("script", true) || name.equals("style", true)) {
          text.indexOf("</$name", pos, true).takeIf { it >= 0 }?.let { pos = it }
        }
      }
      else {
        val index = open.indexOfLast { it.tagName.equals(name, true) }
        if (index < 0) continue
        while (open.size > index) open.removeLast().close(match.range.first, if (open.size == index) pos else match.range.first)
      }
    }
    open.forEach { it.close(text.length, text.length) }
  }

  override fun getParent(): PsiElement? = null
  override fun getChildren(): Array<PsiElement> = tags.toTypedArray()
  override fun getText() = text
  override fun getTextRange() = TextRange(0, text.length)
  override fun getVirtualFile() = file
  override fun getProject() = project
}

private class XmlTagImpl(val tagName: String, private val parent: PsiElement, private val fileText: String, private val start: Int, private val valueStart: Int) : XmlTag {
  val kids = ArrayList<PsiElement>()
  private var valueEnd = valueStart
  private var end = valueStart

  fun close(valueEnd: Int, end: Int) {
    this.valueEnd = valueEnd
    this.end = end
  }

  override fun getName() = tagName
  override fun getValue() = XmlTagValue { fileText.substring(valueStart, valueEnd) }
  override fun getParent() = parent
  override fun getChildren(): Array<PsiElement> = kids.toTypedArray()
  override fun getText() = fileText.substring(start, end)
  override fun getTextRange() = TextRange(start, end)
}

// Stand-in for the host platform's HTML utilities.
package com.intellij.xml.util

import com.intellij.psi.xml.XmlTag

object HtmlUtil {
  @JvmStatic
  fun isScriptTag(tag: XmlTag?): Boolean = tag != null && tag.name.equals("script", ignoreCase = true)
}

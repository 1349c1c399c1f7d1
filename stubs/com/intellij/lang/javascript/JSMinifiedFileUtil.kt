// Stand-in for the JavaScript plug-in's minified-file check: a ".min." name or long average lines.
package com.intellij.lang.javascript

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JSMinifiedFileUtil {
  @JvmStatic
  fun isFileMinified(file: VirtualFile, project: Project): Boolean {
    if (file.name.contains(".min.")) return true
    val text = String(file.contentsToByteArray())
    return text.length > 1000 && text.length / (text.count { it == '\n' } + 1) > 200
  }
}

// Stands in for the host platform's in-memory file.
package com.intellij.testFramework

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(private val name: String, val language: Language?, val content: CharSequence) : VirtualFile() {
  override fun getName() = name

  override fun contentsToByteArray() = content.toString().toByteArray()
}

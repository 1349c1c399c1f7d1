// Stand-in for the host platform's editor navigation: the terminal host shows the file and line it opens.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int) {
  fun navigate(requestFocus: Boolean) {
    lastOpened = this
    println("open ${file.path}:${line + 1}")
  }

  companion object {
    @Volatile @JvmStatic var lastOpened: OpenFileDescriptor? = null
  }
}

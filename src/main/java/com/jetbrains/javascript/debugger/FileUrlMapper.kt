package com.jetbrains.javascript.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

// Extension that maps local files to the URLs a server gives them, and back.
abstract class FileUrlMapper {
  abstract fun getUrls(file: VirtualFile, project: Project): List<Url>

  /**
   * Null when this mapper gives no file for the URL.
   */
  abstract fun getFile(url: Url, project: Project): VirtualFile?

  companion object {
    // Implementations are registered under this id.
    @JvmField
    val EP_NAME: ExtensionPointName<FileUrlMapper> = ExtensionPointName("com.jetbrains.javascript.debugger.fileUrlMapper")
  }
}

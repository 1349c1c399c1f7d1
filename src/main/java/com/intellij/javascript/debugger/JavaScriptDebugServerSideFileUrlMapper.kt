package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.io.LocalFileFinder

// Server-side scripts (Node.js) are named by their local paths: file URLs map straight to files and back.
open class JavaScriptDebugServerSideFileUrlMapper : DebuggableFileFinder() {
  /**
   * Only file URLs resolve. Other schemes give null, and so does a path that can't be made or has
   * no local file.
   */
  override fun findFile(url: Url, project: Project): VirtualFile? =
    if (url.isInLocalFileSystem) ScriptDebuggerUrls.toFilePath(url)?.let { LocalFileFinder.findFile(it) } else null

  /**
   * Exactly one URL per file: its local path as a file URL.
   */
  override fun getRemoteUrls(file: VirtualFile): List<Url> = listOf(ScriptDebuggerUrls.newLocalFileUrl(file.path))
}

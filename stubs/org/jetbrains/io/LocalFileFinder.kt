// Stand-in for the script-debugger library's local file lookup (org.jetbrains.io)
package org.jetbrains.io

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object LocalFileFinder {
  @JvmStatic fun findFile(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path.replace('\\', '/'))
}

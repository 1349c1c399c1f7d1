// Stand-in for the host platform's project utilities.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  @JvmStatic
  fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}

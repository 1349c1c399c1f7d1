// Stands in for the host platform's PSI manager.
package com.intellij.psi

import com.intellij.lang.javascript.psi.JSFileImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager private constructor(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.extension == "js") JSFileImpl(project, file) else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = PsiManager(project)
  }
}

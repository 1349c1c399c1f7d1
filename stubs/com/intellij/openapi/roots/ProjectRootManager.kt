// Stand-in for the host platform's project roots: files outside the project directory are excluded, node_modules are library roots.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectRootManager private constructor(private val project: Project) {
  val fileIndex = ProjectFileIndex()

  inner class ProjectFileIndex {
    fun isExcluded(file: VirtualFile) = !(file.path + "/").startsWith(project.basePath + "/")
    fun isInLibrary(file: VirtualFile) = file.path.contains("/node_modules/")
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = ProjectRootManager(project)
  }
}

// Stand-in for the host platform's search scope: the project directory, with or without its node_modules libraries.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class GlobalSearchScope(val project: Project, val includeLibraries: Boolean) {
  /**
   * Decided by path prefix alone, not by the project's content roots.
   */
  open fun contains(file: VirtualFile): Boolean =
    (file.path + "/").startsWith(project.basePath + "/") && (includeLibraries || !file.path.contains("/node_modules/"))
}

// Stand-in for the host platform's project scopes.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

object ProjectScope {
  @JvmStatic
  fun getAllScope(project: Project) = GlobalSearchScope(project, true)

  @JvmStatic
  fun getContentScope(project: Project) = GlobalSearchScope(project, false)
}

// Stands in for the host's console hyperlink target.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
  fun navigate(project: Project)
}

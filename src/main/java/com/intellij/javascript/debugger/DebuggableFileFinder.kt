/*
 * Maps VM URLs to local files and back. It also carries a flag, off by default, that allows heavy
 * source-map processing; the property reads it and the setter changes it.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

abstract class DebuggableFileFinder {
  private var heavyProcessing = false

  val allowSourceMapHeavyProcessing: Boolean
    get() = heavyProcessing

  fun setAllowSourceMapHeavyProcessing(value: Boolean) {
    heavyProcessing = value
  }

  abstract fun findFile(url: Url, project: Project): VirtualFile?

  abstract fun getRemoteUrls(file: VirtualFile): List<Url>

  open fun isOnlySourceMappedBreakpoints(file: VirtualFile): Boolean = false
}

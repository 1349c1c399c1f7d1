/*
 * One shared instance answers per-session lookups. Nothing is cached between calls: each call
 * builds a fresh source map list or URL map.
 */
package com.intellij.javascript.debugger.locationResolving

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.createUrlToLocalMap
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession

// Gives each debug process its preloaded source maps and the URL mappings of its run configuration.
class JSLocationResolver {
  /**
   * The process is not consulted; every call returns a new, separate list.
   */
  fun getPreloadedSourceMapList(process: JavaScriptDebugProcess<*>): PreloadedSourceMapList = PreloadedSourceMapList()

  /**
   * Only sessions run from a JavaScriptDebugConfiguration have mappings; any other run profile
   * gets an empty map.
   */
  fun getFileMappings(session: XDebugSession): Map<Url, VirtualFile> =
    (session.runProfile as? JavaScriptDebugConfiguration)?.mappings?.let { createUrlToLocalMap(it) } ?: emptyMap()

  companion object {
    private val instance = JSLocationResolver()

    @JvmStatic
    fun getInstance(): JSLocationResolver = instance
  }
}

/*
 * Maps a source position to the generated VM locations where a breakpoint belongs, and finds
 * source maps by URL. getRawLocations either uses the one map it is given or fans out over every
 * preloaded map of the process. findSourceMap tries the preloaded maps, then a local path, then
 * the file finder, then a download, and decodes whatever text it got.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.sourcemap.SourceMap
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

// the generated (VM) locations of a source line, through the given map or else every map the process knows
fun getRawLocations(debugProcess: JavaScriptDebugProcess<*>, vm: Vm?, file: VirtualFile, line: Int, map: SourceMap?,
                    script: Script?, scriptUrl: Url?, column: Int): List<Location> {
  if (map != null) {
    // The script URL comes from the argument or else from the script; with neither, no location
    // can be named, so the result is empty.
    return mapToRawLocations(vm, map, file, line, column, debugProcess.isFilesOnlyInLocalFileSystem, script, scriptUrl ?: script?.url ?: return emptyList())
  }
  // With no map, each preloaded map is tried with its own script URL and no script. Every map that
  // covers the file adds locations, which are tied to a VM script found by URL or else left
  // URL-only.
  return debugProcess.preloadedSourceMaps.scriptMaps.flatMap { (url, preloaded) ->
    mapToRawLocations(vm, preloaded, file, line, column, debugProcess.isFilesOnlyInLocalFileSystem, null, url)
  }
}

/**
 * The column is used only when the position is a SourceInfo; otherwise it is -1, which
 * mapToRawLocations treats as the whole line.
 */
fun getRawLocations(debugProcess: JavaScriptDebugProcess<*>, vm: Vm, position: XSourcePosition): List<Location> =
  getRawLocations(debugProcess, vm, position.file, position.line, null, null, null, (position as? SourceInfo)?.column ?: -1)

fun JavaScriptDebugProcess<*>.getRawLocations(vm: Vm?, file: VirtualFile, line: Int): List<Location> =
  getRawLocations(this, vm, file, line, null, null, null, -1)

// a source map by its URL: known already, a local or project file, or downloaded
fun findSourceMap(url: Url, debugProcess: JavaScriptDebugProcess<*>): SourceMap? {
  // A map already preloaded under this URL is returned without reading anything.
  debugProcess.preloadedSourceMaps.getByMapUrl(url)?.let { return it }
  val data = try {
    val filePath = if (url.isInLocalFileSystem) ScriptDebuggerUrls.toFilePath(url) else null
    when {
      filePath != null -> Files.readString(Path.of(filePath))
      else -> debugProcess.finder.findFile(url, debugProcess.session.project, false, null)?.loadFile()
              ?: URI(url.toExternalForm()).toURL().openConnection().run {
                // The timeouts bound the wait in milliseconds: 5 s to connect and 10 s per read.
                connectTimeout = 5000
                readTimeout = 10000
                getInputStream().use { String(it.readBytes(), Charsets.UTF_8) }
              }
    }
  }
  catch (e: Exception) {
    // Any exception while reading, from a malformed path to a refused connection, gives null and
    // so no map.
    null
  } ?: return null
  return debugProcess.decodeSourceMap(data, url, true)
}

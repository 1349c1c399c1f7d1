/*
 * Walks each mapped local directory for .map files that are not under node_modules, decodes them,
 * and records each one under the remote URL its script would have. Later lookups by script URL
 * then find the map. Roots that are not directories, walks that fail, and maps that cannot be read
 * or decoded are skipped without an error.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.sourcemap.decodeSourceMapSafely
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.readText

// Preloads the source maps found in the locally mapped directories, so breakpoints can be set in original sources
// before their scripts are loaded: "dist/app.js.map" under a directory mapped to http://host/ serves http://host/dist/app.js.
class SourceMapCollector(private val list: PreloadedSourceMapList, private val isFilesOnlyInLocalFileSystem: Boolean) {
  fun collect(mappings: Map<Url, VirtualFile>) {
    for ((remoteUrl, local) in mappings) {
      val root = Path.of(local.path)
      if (!root.isDirectory()) {
        continue
      }
      val mapFiles = try {
        Files.walk(root).use { paths ->
          paths.filter { it.name.endsWith(".map") && root.relativize(it).none { part -> part.name == "node_modules" } }.toList()
        }
      }
      catch (e: IOException) {
        continue
      }
      for (mapFile in mapFiles) {
        val mapUrl = ScriptDebuggerUrls.newLocalFileUrl(mapFile.toString())
        val map = try {
          decodeSourceMapSafely(mapFile.readText(), isFilesOnlyInLocalFileSystem, mapUrl, true, false)
        }
        catch (e: IOException) {
          null
        } ?: continue
        // Path parts are joined with "/" whatever the OS separator is: root/dist/app.js.map
        // relativizes to [dist, app.js.map], which gives dist/app.js.
        val relativePath = root.relativize(mapFile).joinToString("/").removeSuffix(".map")
        val scriptUrl = Urls.newFromIdea(remoteUrl.toExternalForm().trimEnd('/') + "/" + relativePath)
        list.add(scriptUrl, map, mapUrl)
        list.scriptUrlToRelativePath[scriptUrl] = relativePath
      }
    }
  }
}

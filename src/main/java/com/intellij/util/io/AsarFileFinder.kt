/*
 * Resolves a local file URL that points inside an .asar archive to a file in the project.
 * findFileIfAsar splits the path at the first ".asar/" and opens the archive through getAsarFs. It
 * then tries the inner path under the archive's project root. Failing that, it picks the project
 * file with the same name and path tail whose text is most like the archive entry. getAsarFs keeps
 * one AsarFileSystem per archive path in a concurrent map, and sets its root to the parent of the
 * project package.json most like the archive's own.
 */
package com.intellij.util.io

import com.intellij.javascript.debugger.selectMostSimilarFile
import com.intellij.javascript.debugger.sourcemap.regularFile
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.endsWithName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.util.PathUtilRt
import com.intellij.util.SmartList
import com.intellij.util.Url

import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.debugger.ScriptDebuggerUrls

internal class AsarFileFinder {
  private val pathToAsarFs = ConcurrentHashMap<String, AsarFileSystem>()

  fun findFileIfAsar(url: Url, project: Project): VirtualFile? {
    if (!url.isInLocalFileSystem) {
      return null
    }

    val file = ScriptDebuggerUrls.toFilePath(url) ?: return null
    val asarExtPos = file.indexOf(".asar/")
    // A marker at index 0 is rejected too, since it leaves no archive name.
    if (asarExtPos <= 0) {
      return null
    }

    // The +5 keeps ".asar" in the archive path and +6 skips the slash: for "/a/app.asar/x.js"
    // asarExtPos is 6, giving "/a/app.asar" and "x.js".
    val asarFs = getAsarFs(file.substring(0, asarExtPos + 5), project) ?: return null
    val asarAwareRelativePath = file.substring(startIndex = asarExtPos + 6)
    // An inner path the archive lacks yields null before any project search.
    val asarFileItem = asarFs.getFile(asarAwareRelativePath) ?: return null
    asarFs.vfsRoot?.findFileByRelativePath(asarAwareRelativePath)?.let { return it }

    var candidates = runReadAction { FilenameIndex.getVirtualFilesByName(PathUtilRt.getFileName(asarAwareRelativePath), ProjectScope.getContentScope(project)) }
    candidates = candidates.filterTo(SmartList()) { it.path.endsWithName(asarAwareRelativePath) }
    return candidates.takeIf { it.isNotEmpty() }?.let { selectMostSimilarFile(it, asarFs.loadText(asarFileItem)) }
  }

  fun getAsarFs(path: String, project: Project): AsarFileSystem? {
    var global = pathToAsarFs[path]
    if (global == null) {
      val ioFile = path.regularFile() ?: return null
      val local = AsarFileSystem(ioFile)
      global = local

      val packageFilePath = "package.json"
      val packageFileItem = local.getFile(packageFilePath)
      if (packageFileItem != null) {
        val candidates = runReadAction { FilenameIndex.getVirtualFilesByName(packageFilePath, ProjectScope.getContentScope(project)) }
        if (candidates.isNotEmpty()) {
          selectMostSimilarFile(candidates, local.loadText(packageFileItem))?.let {
            local.vfsRoot = it.parent
          }
        }
      }

      // Two threads may build an archive for one path at once; putIfAbsent keeps the first stored
      // instance and the later one is dropped.
      val prev = pathToAsarFs.putIfAbsent(path, local)
      if (prev != null) {
        return prev
      }
    }
    return global
  }
}

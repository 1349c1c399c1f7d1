/*
 * Resolves script URLs to local files, and local files back to URLs. The user's remote URL to
 * local path mappings are tried first, then the wrapped finder. The mapping table is rebuilt from
 * mapping beans and replaced as a whole, so a reader sees either the old map or the new one.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.io.LocalFileFinder

// Remote URLs are resolved through the user's remote URL -> local path mappings first, then by the parent finder.
class RemoteDebuggingFileFinder(mappings: Map<Url, VirtualFile>, val parent: DebuggableFileFinder) : DebuggableFileFinder() {
  /**
   * Volatile, so a map swapped in by updateRemoteUrlMapping is visible to other threads.
   */
  @Volatile
  var mappings: Map<Url, VirtualFile> = mappings
    private set

  override fun findFile(url: Url, project: Project): VirtualFile? = findFileByMappings(url, mappings) ?: parent.findFile(url, project)

  /**
   * URLs from the mappings come before the parent's URLs.
   */
  override fun getRemoteUrls(file: VirtualFile): List<Url> = getUrlsByMappings(file, mappings) + parent.getRemoteUrls(file)

  override fun isOnlySourceMappedBreakpoints(file: VirtualFile): Boolean = parent.isOnlySourceMappedBreakpoints(file)

  fun updateRemoteUrlMapping(mappings: List<RemoteUrlMappingBean>): Boolean {
    val newMappings = createUrlToLocalMap(mappings)
    // The map is replaced only when its contents differ; the result tells whether anything
    // changed.
    if (newMappings == this.mappings) {
      return false
    }
    this.mappings = newMappings
    return true
  }
}

fun createUrlToLocalMap(mappings: List<RemoteUrlMappingBean>): Map<Url, VirtualFile> {
  val result = LinkedHashMap<Url, VirtualFile>()
  for (mapping in mappings) {
    // A mapping is skipped if its local path finds no file or its remote URL doesn't parse; a
    // later mapping for the same URL replaces an earlier one.
    val file = LocalFileFinder.findFile(mapping.localFilePath) ?: continue
    Urls.parseFromIdea(mapping.remoteUrl)?.let { result[it] = file }
  }
  return result
}

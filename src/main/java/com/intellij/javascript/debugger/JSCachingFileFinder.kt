/*
 * Only found files are cached, so a URL that resolves to nothing is searched again on every call.
 * Replacing the mappings clears the cache, because earlier entries may have come from the old
 * mappings. getRemoteUrls maps the other way, from a file to its URLs. The helpers below match
 * longest prefixes on decoded URLs with parameters and any trailing slash removed.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.AsarFileFinder
import org.jetbrains.debugger.Script
import java.util.concurrent.ConcurrentHashMap

// Resolves VM URLs to local files (run configuration mappings, the delegate, .asar archives, then by name and content)
// and caches what was found.
class JSCachingFileFinder(val delegate: DebuggableFileFinder) {
  /**
   * Takes the mapper type and only upcasts it to the primary delegate type.
   */
  constructor(fileUrlMapper: JavaScriptDebugServerSideFileUrlMapper) : this(fileUrlMapper as DebuggableFileFinder)

  private val cache = ConcurrentHashMap<Url, VirtualFile>()
  private val asarFileFinder = AsarFileFinder()
  @Volatile
  private var fileMappings: Map<Url, VirtualFile> = emptyMap()

  fun setFileMappings(mappings: Map<Url, VirtualFile>) {
    fileMappings = mappings
    cache.clear()
  }

  fun findFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script? = null): VirtualFile? {
    cache[url]?.let { return it }
    val file = findFileByMappings(url, fileMappings)
               ?: delegate.findFile(url, project)
               ?: asarFileFinder.findFileIfAsar(url, project)
               ?: (if (findByName || sourceContent != null) resolveFileBySourceUrl(project, url, sourceContent) else null)
               ?: return null
    cache[url] = file
    return file
  }

  fun getRemoteUrls(file: VirtualFile): List<Url> {
    // A VM script file answers with its own script's URL alone.
    if (file is VmScriptFile) {
      return listOf(file.script.url)
    }
    // URLs from the mappings come first, then the delegate's, with duplicates removed.
    return (getUrlsByMappings(file, fileMappings) + delegate.getRemoteUrls(file)).distinct()
  }

  override fun toString(): String = "JSCachingFileFinder(delegate=$delegate, mappings=${fileMappings.size})"
}

/**
 * URLs are compared in decoded form without query parameters or a trailing slash, so ".../app/"
 * and ".../app" match.
 */
private fun prefixOf(url: Url) = url.trimParameters().toDecodedForm().trimEnd('/')

// the longest mapped URL that is the URL itself or a directory of it wins
internal fun findFileByMappings(url: Url, mappings: Map<Url, VirtualFile>): VirtualFile? {
  val s = prefixOf(url)
  // The "/" suffix keeps ".../app" from matching ".../apple"; with mappings for /app and /app/js,
  // a URL for /app/js/a.js picks /app/js.
  val (remote, local) = mappings.entries.map { prefixOf(it.key) to it.value }
                          .filter { s == it.first || s.startsWith(it.first + "/") }
                          .maxByOrNull { it.first.length } ?: return null
  // The + 1 skips the separating slash, so /app/js/a.js under /app/js looks up "a.js" in the local
  // directory.
  return if (s == remote) local else local.findFileByRelativePath(s.substring(remote.length + 1))
}

internal fun getUrlsByMappings(file: VirtualFile, mappings: Map<Url, VirtualFile>): List<Url> = mappings.mapNotNull { (remote, local) ->
  when {
    file.path == local.path -> remote
    file.path.startsWith(local.path + "/") -> Urls.newFromIdea(prefixOf(remote) + file.path.substring(local.path.length))
    else -> null
  }
}

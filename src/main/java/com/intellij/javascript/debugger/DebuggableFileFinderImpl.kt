package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.FileUrlMapper

// The default finder for a page: local URLs name files directly, URLs of the page's server are paths in the project
// (a leading segment, such as the project name on the built-in server, may be dropped).
class DebuggableFileFinderImpl(private val project: Project, private val url: Url) : JavaScriptDebugServerSideFileUrlMapper() {
  val authority: String?
    get() = url.authority

  override fun findFile(url: Url, project: Project): VirtualFile? {
    // Tried in order: the server-side mapper, then the FileUrlMapper extensions, then the
    // project-path guess below.
    super.findFile(url, project)?.let { return it }
    FileUrlMapper.EP_NAME.extensionList.firstNotNullOfOrNull { it.getFile(url, project) }?.let { return it }
    // The path guess applies only to remote URLs with the same authority (host and port) as the
    // page.
    if (url.isInLocalFileSystem || url.authority != authority) {
      return null
    }
    val root = ProjectUtil.guessProjectDir(project) ?: return null
    // For "/proj/js/app.js" it tries "proj/js/app.js", then "js/app.js", then "app.js" under the
    // project root. The first that exists wins.
    val segments = url.path.split('/').filter { it.isNotEmpty() }
    return (0 until segments.size).firstNotNullOfOrNull { root.findFileByRelativePath(segments.drop(it).joinToString("/")) }
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    val urls = FileUrlMapper.EP_NAME.extensionList.flatMap { it.getUrls(file, project) }.toMutableList()
    val rootPath = ProjectUtil.guessProjectDir(project)?.path
    if (!url.isInLocalFileSystem && rootPath != null && file.path.startsWith("$rootPath/")) {
      urls.add(Urls.newFromIdea("${url.scheme}://${url.authority}/${file.path.substring(rootPath.length + 1)}"))
    }
    return urls + super.getRemoteUrls(file)
  }
}

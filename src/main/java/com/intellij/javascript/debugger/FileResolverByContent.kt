/*
 * Finds the project file that a debugger source URL points to, matching by file name and, when the
 * source text is known, by how alike the contents are. resolveFileBySourceUrl gathers candidates
 * in order. It looks first under node_modules directories, then in the file name index, then under
 * the name with ".js" added, and sends them to selectMostSimilarFile when there is content.
 * selectMostSimilarFile removes a trailing webpack footer and skips candidates whose length is too
 * different or that are minified. It keeps the best file that scores above a fixed threshold.
 * Index and PSI lookups run as non-blocking read actions in smart mode, executed synchronously.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.lang.javascript.JSMinifiedFileUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.SimilarityIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.PathUtil
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import com.intellij.xml.util.HtmlUtil
import java.util.Arrays
import java.util.concurrent.Callable
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * Candidates need a length ratio of at least 60 percent and a normalized score (0..99) strictly
 * above this value.
 */
private const val RENAME_SCORE = 60

/**
 * find() matches the first node_modules segment, so for "/a/node_modules/x/node_modules/y.js"
 * group 1 is "x/node_modules/y.js".
 */
private val MODULE_NAME_PATTERN = Pattern.compile("[\\\\/]node_modules[\\\\/](.+)$")

fun resolveFileBySourceUrl(project: Project, url: Url, sourceContent: String?): VirtualFile? {
  // Remote URLs without content cannot be matched by content, so no guess is made; other schemes
  // still go on to name lookup.
  if (sourceContent.isNullOrEmpty() && (url.scheme == "http" || url.scheme == "https")) {
    return null
  }

  val fileName = PathUtilRt.getFileName(url.path)
  if (fileName.isNotEmpty()) {
    val projectScope = ProjectScope.getAllScope(project)
    var files: Collection<VirtualFile> = emptyList()
    val matcher = MODULE_NAME_PATTERN.matcher(url.path)
    if (matcher.find() && matcher.groupCount() >= 1) {
      val pathInNodeModules = matcher.group(1)
      if (pathInNodeModules != null) {
        // The relative path is tried under each node_modules directory known to the project, and
        // paths that do not exist are dropped.
        files = NodeModulesDirectoryManager.getInstance(project).nodeModulesDirs.mapNotNull { it.findFileByRelativePath(pathInNodeModules) }
      }
    }

    if (files.isEmpty()) {
      files = ReadAction.nonBlocking(Callable { FilenameIndex.getVirtualFilesByName(fileName, projectScope) })
        .inSmartMode(project)
        .executeSynchronously()
    }

    // Only names with no extension are retried, e.g. "index" becomes "index.js".
    if (files.isEmpty() && PathUtil.getFileExtension(fileName) == null) {
      files = ReadAction.nonBlocking(Callable { FilenameIndex.getVirtualFilesByName(fileName + ".js", projectScope) })
        .inSmartMode(project)
        .executeSynchronously()
    }

    if (files.isNotEmpty()) {
      if (!sourceContent.isNullOrEmpty()) {
        return selectMostSimilarFile(files, sourceContent, project)
      }

      // Without content, a name is trusted only when it is unambiguous; several candidates give
      // null.
      if (files.size == 1) {
        return files.first()
      }
    }
  }
  return null
}

// strips a trailing "WEBPACK FOOTER" comment from the content
private fun cutOffWebpackFooter(sourceContent: CharSequence): CharSequence {
  // Only the last 300 characters are searched, case-sensitively.
  val footerIndex = sourceContent.indexOf("WEBPACK FOOTER", max(0, sourceContent.length - 300), false)
  if (footerIndex >= 0) {
    // find comment start
    var lastNonSpaceIndex = -1
    for (i in (footerIndex - 1) downTo 1) {
      val c = sourceContent[i]
      if (c == '/' || c == '*') {
        lastNonSpaceIndex = i
      }
      else if (!c.isWhitespace()) {
        break
      }
    }

    return if (lastNonSpaceIndex > 0) sourceContent.subSequence(0, lastNonSpaceIndex) else sourceContent
  }
  return sourceContent
}

fun selectMostSimilarFile(files: Collection<VirtualFile>, source: CharSequence, project: Project? = null): VirtualFile? {
  val sourceBytes = cutOffWebpackFooter(source).toString().toByteArray()
  var sourceIndex: SimilarityIndex? = null

  var matchedFile: VirtualFile? = null
  var lastMatchedScore = RENAME_SCORE

  fun compare(file: VirtualFile, fileScriptContent: ByteArray) {
    // scoreLimit is the shorter length as a percentage of the longer one; 500 vs 1000 bytes gives
    // 50, so the file is skipped before any costly comparison.
    val contentLengthDelta = max(sourceBytes.size, fileScriptContent.size)
    val scoreLimit = min(sourceBytes.size, fileScriptContent.size) * 100 / contentLengthDelta
    if (scoreLimit < RENAME_SCORE) {
      return
    }

    // Minified candidates are skipped only when a project is supplied.
    if (project != null && ReadAction.nonBlocking(Callable { JSMinifiedFileUtil.isFileMinified(file, project) })
        .inSmartMode(project)
        .executeSynchronously()) {
      return
    }

    val maxScore = 10000
    var score = if (Arrays.equals(sourceBytes, fileScriptContent)) {
      maxScore
    }
    else {
      // The source index is built lazily, once, and reused for every candidate that is not
      // byte-identical.
      if (sourceIndex == null) {
        sourceIndex = SimilarityIndex(sourceBytes)
      }
      sourceIndex!!.score(SimilarityIndex(fileScriptContent))
    }
    // Scales 0..10000 down to 0..99; identical content gives (10000*99+100)/10000 = 99.
    score = (score * 99 + 100) / maxScore
    // Strict comparison: the earliest file with the best score wins ties, and a score of exactly
    // 60 is never accepted.
    if (score > lastMatchedScore) {
      lastMatchedScore = score
      matchedFile = file
    }
  }

  for (file in files) {
    if (file.isDirectory) {
      continue
    }

    // For Vue files the script block is compared first, then the whole file, so either can become
    // the match.
    if (project != null && isVueFile(file)) {
      compare(file, getScriptTagContent(project, file))
    }
    compare(file, file.contentsToByteArray())
  }
  return matchedFile
}

private fun isVueFile(file: VirtualFile) = file.fileType.defaultExtension == "vue"

private fun getScriptTagContent(project: Project, file: VirtualFile): ByteArray {
  return ReadAction.nonBlocking(Callable {
    val psiFile = PsiManager.getInstance(project).findFile(file)
    if (psiFile !is XmlFile) {
      return@Callable file.contentsToByteArray()
    }

    val scriptTag = PsiTreeUtil.findChildrenOfType(psiFile, XmlTag::class.java).filter { HtmlUtil.isScriptTag(it) }
    // With no script tag or with several, the whole file is compared instead.
    if (scriptTag.size != 1) {
      return@Callable file.contentsToByteArray()
    }

    scriptTag[0].value.text.toByteArray()
  }).inSmartMode(project).executeSynchronously()
}

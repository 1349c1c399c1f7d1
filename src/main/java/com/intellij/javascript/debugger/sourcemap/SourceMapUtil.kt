package com.intellij.javascript.debugger.sourcemap

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptDebuggerUrls
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.SourceMap
import java.io.IOException
import java.net.URLDecoder
import java.util.Base64

// the mapping that covers a generated position: the last one on the line starting at or before the column,
// else the first one on the line
fun findMapping(map: SourceMap, line: Int, column: Int): MappingEntry? = map.generatedMappings.get(line, column)

// the extension form never gives null: a position with no mapping gets an entry without a source
@JvmName("findMappingIn")
fun SourceMap.findMapping(line: Int, column: Int): MappingEntry = findMapping(this, line, column) ?: NoMapping(line, column)

/**
 * A source of -1 marks the missing mapping. Callers must check it before indexing sources.
 */
private class NoMapping(override val generatedLine: Int, override val generatedColumn: Int) : MappingEntry {
  override val source = -1
  override val sourceLine = -1
  override val sourceColumn = -1
  override val name: String? = null
  override val nextGenerated: MappingEntry? = null
}

// without a column, the first generated position of each generated line the source line maps to; with a column,
// the positions of the nearest mapped source column at or after it
internal fun mapToRawLocations(vm: Vm?, map: SourceMap, file: VirtualFile, line: Int, column: Int, localFileUrlOnly: Boolean,
                               script: Script?, scriptUrl: Url): List<Location> {
  // A file that is not among the map's sources has no locations.
  val sourceIndex = map.findSourceIndex(file, localFileUrlOnly)
  if (sourceIndex < 0) {
    return emptyList()
  }
  // With column -1 the filter keeps every mapping on the line.
  var entries = map.findSourceMappings(sourceIndex).getMappingsInLine(line).filter { it.sourceColumn >= column }
  if (column != -1) {
    // Example: for column 4 with mappings at source columns 2, 6, 6 and 9, only the two at 6 are
    // kept.
    val nearest = entries.minOfOrNull { it.sourceColumn }
    entries = entries.filter { it.sourceColumn == nearest }
  }
  // A given script wins. Otherwise it is looked up by URL, and if none is found the location
  // carries only the URL.
  val vmScript = script ?: vm?.scriptManager?.findScriptByUrl(scriptUrl)
  // One location per generated line, at the earliest generated column on it.
  return entries.groupBy { it.generatedLine }.values.map { onLine ->
    val entry = onLine.minBy { it.generatedColumn }
    if (vmScript == null) Location(scriptUrl, entry.generatedLine, entry.generatedColumn) else Location(vmScript, entry.generatedLine, entry.generatedColumn)
  }
}

// a sourceMappingURL resolved against the URL of its script
fun canonicalizeUrl(url: String, baseUrl: Url): Url {
  if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:").containsMatchIn(url)) {
    return Urls.newFromIdea(url)
  }
  // Example: base path "/js/app.js" and "../maps/a.map" give "/js/../maps/a.map", which normalizes
  // to "/maps/a.map".
  val path = if (url.startsWith('/')) url else baseUrl.path.substringBeforeLast('/', "") + "/" + url
  val segments = ArrayList<String>()
  // A ".." at the top removes nothing, so a path can't climb above the root.
  for (segment in path.split('/')) {
    when (segment) {
      "." -> {}
      ".." -> segments.removeLastOrNull()
      else -> segments.add(segment)
    }
  }
  // The leading slash is restored whether or not the first empty segment survived.
  val normalized = segments.joinToString("/").let { if (it.startsWith('/')) it else "/$it" }
  // The result keeps the base's kind: a local file URL, or the base's scheme and authority.
  return if (baseUrl.isInLocalFileSystem) ScriptDebuggerUrls.newLocalFileUrl(normalized)
  else Urls.newFromIdea("${baseUrl.scheme}://${baseUrl.authority ?: ""}$normalized")
}

// the payload of a data: URI, base64 or percent-encoded
fun loadFromDataUri(uri: String, scriptUrl: Url): CharSequence? {
  // Without a comma there is no payload.
  val comma = uri.indexOf(',')
  if (comma < 0) {
    return null
  }
  val data = uri.substring(comma + 1)
  return try {
    // The MIME decoder ignores line breaks inside the base64. In the other branch '+' is escaped,
    // so URLDecoder keeps it instead of turning it into a space.
    if (uri.substring(0, comma).endsWith(";base64")) String(Base64.getMimeDecoder().decode(data), Charsets.UTF_8)
    else URLDecoder.decode(data.replace("+", "%2B"), Charsets.UTF_8)
  }
  catch (e: IllegalArgumentException) {
    // Malformed base64 or percent escapes give null.
    null
  }
}

/**
 * The contents are taken as UTF-8.
 */
@Throws(IOException::class)
fun VirtualFile.loadFile(): CharSequence = String(contentsToByteArray(), Charsets.UTF_8)

// Node.js's own scripts: "node:internal/..." or, in older versions, a bare relative name such as "internal/fs.js"
fun Url.looksLikeInternalNodeScript(): Boolean =
  scheme == "node" || (scheme.isNullOrEmpty() && path.isNotEmpty() && !path.startsWith('/') && !path.contains('\\'))

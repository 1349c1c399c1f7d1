// Stand-in for the script-debugger library's source maps (org.jetbrains.debugger.sourcemap): decoder of source map v3 JSON with base64 VLQ mappings
package org.jetbrains.debugger.sourcemap

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import java.net.URI

interface MappingEntry {
  val generatedLine: Int
  val generatedColumn: Int
  val source: Int
  val sourceLine: Int
  val sourceColumn: Int
  val name: String?
  val nextGenerated: MappingEntry?
}

private class Entry(override val generatedLine: Int, override val generatedColumn: Int, override val source: Int,
                    override val sourceLine: Int, override val sourceColumn: Int, override val name: String?) : MappingEntry {
  override var nextGenerated: MappingEntry? = null
  override fun toString() = "$generatedLine:$generatedColumn -> $source:$sourceLine:$sourceColumn"
}

class MappingList(private val entries: List<MappingEntry>, private val bySource: Boolean) : Iterable<MappingEntry> {
  private fun lineOf(e: MappingEntry) = if (bySource) e.sourceLine else e.generatedLine
  private fun columnOf(e: MappingEntry) = if (bySource) e.sourceColumn else e.generatedColumn
  val size get() = entries.size
  override fun iterator() = entries.iterator()
  fun getByIndex(index: Int): MappingEntry? = entries.getOrNull(index)
  fun getMappingsInLine(line: Int): List<MappingEntry> {
    var i = entries.binarySearch { lineOf(it).compareTo(line) }
    if (i < 0) return emptyList()
    while (i > 0 && lineOf(entries[i - 1]) == line) i--
    return entries.subList(i, entries.size).takeWhile { lineOf(it) == line }
  }
  fun get(line: Int, column: Int): MappingEntry? {
    val inLine = getMappingsInLine(line)
    return inLine.lastOrNull { columnOf(it) <= column } ?: inLine.firstOrNull()
  }
}

class SourceResolver(val rawSources: List<String>, private val contents: List<String?>, val canonicalizedUrls: List<Url>) {
  fun getSource(entry: MappingEntry): Url? = canonicalizedUrls.getOrNull(entry.source)
  fun getSourceContent(index: Int): String? = contents.getOrNull(index)
  fun findSourceIndex(file: VirtualFile, localFileUrlOnly: Boolean): Int =
    canonicalizedUrls.indexOfFirst { (it.isInLocalFileSystem || !localFileUrlOnly) && it.path == file.path }
}

class SourceMap(val outFile: String?, val generatedMappings: MappingList, private val sourceMappings: List<MappingList>,
                val sourceResolver: SourceResolver, val hasNameMappings: Boolean) {
  val sources: List<Url> get() = sourceResolver.canonicalizedUrls
  fun findSourceMappings(sourceIndex: Int): MappingList = sourceMappings[sourceIndex]
  fun findSourceIndex(sourceFile: VirtualFile, localFileUrlOnly: Boolean): Int = sourceResolver.findSourceIndex(sourceFile, localFileUrlOnly)
  fun findSourceIndex(url: Url): Int = sources.indexOf(url)
  fun getSourceLineByRawLocation(rawLine: Int, rawColumn: Int): Int = generatedMappings.get(rawLine, rawColumn)?.sourceLine ?: -1
  fun getSourceContent(entry: MappingEntry?): String? = entry?.let { sourceResolver.getSourceContent(it.source) }
  fun getSourceContent(sourceIndex: Int): String? = sourceResolver.getSourceContent(sourceIndex)
  fun getRawSource(entry: MappingEntry?): String? = entry?.let { sourceResolver.rawSources.getOrNull(it.source) }
}

private const val BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:")

fun decodeSourceMapSafely(sourceMapData: CharSequence, trimFileScheme: Boolean, baseUrl: Url?, baseUrlIsFile: Boolean, withNames: Boolean = true): SourceMap? =
  try { decodeSourceMap(sourceMapData, trimFileScheme, baseUrl, baseUrlIsFile, withNames) } catch (e: Exception) { null }

fun decodeSourceMap(sourceMapData: CharSequence, trimFileScheme: Boolean, baseUrl: Url?, baseUrlIsFile: Boolean, withNames: Boolean = true): SourceMap? {
  val json = JsonParser.parseString(sourceMapData.toString().removePrefix(")]}'")).asJsonObject
  val rawSources = json.strings("sources").map { it ?: "" }
  val contents = json.strings("sourcesContent")
  val names = json.strings("names")
  val root = json.get("sourceRoot")?.takeIf { it.isJsonPrimitive }?.asString
  val urls = rawSources.map { canonicalizeSource(it, root, baseUrl, baseUrlIsFile, trimFileScheme) }
  val entries = ArrayList<Entry>()
  var source = 0; var sourceLine = 0; var sourceColumn = 0; var name = 0
  val mappings = json.get("mappings")?.asString ?: return null
  for ((line, lineText) in mappings.split(';').withIndex()) {
    var column = 0
    for (segment in lineText.split(',')) {
      if (segment.isEmpty()) continue
      val v = decodeVlq(segment)
      column += v[0]
      if (v.size < 4) { entries.add(Entry(line, column, -1, -1, -1, null)); continue }
      source += v[1]; sourceLine += v[2]; sourceColumn += v[3]
      if (v.size > 4) name += v[4]
      entries.add(Entry(line, column, source, sourceLine, sourceColumn, if (v.size > 4 && withNames) names.getOrNull(name) else null))
    }
  }
  entries.sortWith(compareBy({ it.generatedLine }, { it.generatedColumn }))
  for (i in 0 until entries.size - 1) entries[i].nextGenerated = entries[i + 1]
  val bySource = rawSources.indices.map { i ->
    MappingList(entries.filter { it.source == i }.sortedWith(compareBy({ it.sourceLine }, { it.sourceColumn })), true)
  }
  return SourceMap(json.get("file")?.takeIf { it.isJsonPrimitive }?.asString, MappingList(entries, false), bySource,
                   SourceResolver(rawSources, rawSources.indices.map { contents.getOrNull(it) }, urls), names.isNotEmpty())
}

private fun JsonObject.strings(key: String): List<String?> =
  get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { if (it.isJsonNull) null else it.asString } ?: emptyList()

private fun decodeVlq(segment: String): IntArray {
  val result = ArrayList<Int>(5)
  var value = 0; var shift = 0
  for (c in segment) {
    val digit = BASE64.indexOf(c)
    require(digit >= 0) { "bad base64 char $c" }
    value += (digit and 31) shl shift
    if (digit and 32 != 0) { shift += 5; continue }
    result.add(if (value and 1 == 1) -(value ushr 1) else value ushr 1)
    value = 0; shift = 0
  }
  return result.toIntArray()
}

private fun canonicalizeSource(raw: String, root: String?, base: Url?, baseIsFile: Boolean, localOnly: Boolean): Url {
  val s = if (root.isNullOrEmpty() || SCHEME.containsMatchIn(raw) || raw.startsWith("/")) raw else root.trimEnd('/') + "/" + raw
  if (SCHEME.containsMatchIn(s)) return if (s.startsWith("file:")) Urls.newLocalFileUrl(normalizePath(URI(s).path ?: s.removePrefix("file://"))) else Urls.newFromEncoded(s)
  if (base == null || base.isInLocalFileSystem || (localOnly && base.scheme == null)) {
    val dir = base?.path?.let { if (baseIsFile) it.substringBeforeLast('/', "") else it.trimEnd('/') } ?: ""
    return Urls.newLocalFileUrl(normalizePath(if (s.startsWith("/")) s else "$dir/$s"))
  }
  val b = base.toExternalForm().let { if (baseIsFile || it.endsWith("/")) it else "$it/" }
  return try { Urls.newFromEncoded(URI(b.replace(" ", "%20")).resolve(s.replace(" ", "%20")).toString()) } catch (e: Exception) { Urls.newFromEncoded(s) }
}

private fun normalizePath(path: String): String {
  val parts = ArrayList<String>()
  for (p in path.split('/')) when (p) {
    "", "." -> {}
    ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
    else -> parts.add(p)
  }
  return "/" + parts.joinToString("/")
}

/*
 * Exercises source map helpers without a debug session. The cases are resolving sourceMappingURL
 * values, decoding data URIs, preloading maps from a local directory under a remote URL, and
 * mapping a source line back to generated positions.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Urls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.jetbrains.debugger.sourcemap.decodeSourceMapSafely
import org.junit.Test
import java.nio.file.Files
import java.util.Base64

class SourceMapHelpersTest {
  @Test
  fun sourceMappingUrlIsResolvedAgainstScript() {
    // The relative URL resolves against the script's directory, "./" is dropped and the script's
    // query is not carried over; an absolute path keeps the script's file scheme.
    assertEquals("http://host:3000/static/maps/app.js.map",
                 canonicalizeUrl("../maps/./app.js.map", Urls.newFromIdea("http://host:3000/static/js/app.js?v=1")).toExternalForm())
    assertEquals("file:///srv/app.js.map", canonicalizeUrl("/srv/app.js.map", Urls.newFromIdea("file:///srv/app.js")).toExternalForm())
  }

  @Test
  fun dataUriPayloadIsDecoded() {
    val json = """{"version":3}"""
    // The base64 payload is decoded even with a charset parameter before ";base64".
    assertEquals(json, loadFromDataUri("data:application/json;charset=utf-8;base64," + Base64.getEncoder().encodeToString(json.toByteArray()), Urls.newFromIdea("file:///a.js")).toString())
    // Without ";base64" the payload is percent-decoded: "%7B%20%7D" becomes "{ }".
    assertEquals("{ }", loadFromDataUri("data:application/json,%7B%20%7D", Urls.newFromIdea("file:///a.js")).toString())
  }

  @Test
  fun collectorPreloadsMapsUnderTheirRemoteUrls() {
    val root = Files.createTempDirectory("maps")
    Files.createDirectories(root.resolve("dist"))
    Files.writeString(root.resolve("dist/app.js.map"), """{"version":3,"sources":["../src/app.ts"],"mappings":"AAAA"}""")
    val list = PreloadedSourceMapList()
    SourceMapCollector(list, false).collect(mapOf(Urls.newFromIdea("http://host/") to LocalFileSystem.getInstance().findFileByNioFile(root)))
    val scriptUrl = Urls.newFromIdea("http://host/dist/app.js")
    assertEquals("dist/app.js", list.scriptUrlToRelativePath[scriptUrl])
    assertNotNull(findMapping(list.scriptMaps.getValue(scriptUrl), 0, 0))
    root.toFile().deleteRecursively()
  }

  @Test
  fun sourceLineMapsToFirstPositionOfEachGeneratedLineOrToNearestColumn() {
    val dir = Files.createTempDirectory("src")
    val source = Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("a.ts"), "a\n    b; c\nd\n")
    val scriptUrl = Urls.newFromIdea("file://$dir/app.js")
    // Decoded with the script URL as base, so "src/a.ts" refers to the file written above.
    val map = decodeSourceMapSafely("""{"version":3,"sources":["src/a.ts"],"mappings":"AAAA;EACI,QAAQ;AAAR;AACJ"}""", false, scriptUrl, true)!!
    val file = LocalFileSystem.getInstance().findFileByNioFile(source)
    fun raw(column: Int) = mapToRawLocations(null, map, file, 1, column, false, null, scriptUrl).map { it.line to it.column }
    // Column -1 asks for the whole line and gets one position per generated line: (1, 2) and (2,
    // 0).
    assertEquals(listOf(1 to 2, 2 to 0), raw(-1))
    assertEquals(listOf(1 to 10), raw(5))
    // Column 13 lies past the end of the 8-character line and yields nothing.
    assertEquals(emptyList<Pair<Int, Int>>(), raw(13))
    dir.toFile().deleteRecursively()
  }
}

/*
 * Resolves URLs seen by the debugger to files in a temporary project. It matches by source URL
 * name, by script content, by the script block of a Vue component, and from a path inside an
 * Electron asar archive to the project's unpacked copy. Each test lays out files so several
 * candidates compete, then checks which project-relative path wins or that none does.
 */
package com.intellij.util.io

import com.intellij.javascript.debugger.resolveFileBySourceUrl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.util.Urls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FileFindingTest {
  @get:Rule
  val tmp = TemporaryFolder()

  /**
   * Twelve distinct lines; lib/app.js gets the same text with "value" replaced, so content
   * comparison can tell the copies apart.
   */
  private val app = (1..12).joinToString("\n") { "export const value$it = compute($it, 'app');" }

  private fun write(path: String, text: String) = File(tmp.root, path).apply { parentFile.mkdirs(); writeText(text) }

  @Test
  fun resolvesBySourceUrlNameAndContent() {
    write("p/src/app.js", app)
    write("p/lib/app.js", app.replace("value", "other"))
    write("p/build/app.js", "var a=" + "1+".repeat(1500) + "1;")
    write("p/node_modules/pkg/index.js", "module.exports = 1")
    write("p/comp.vue", "<template><div>{{ a }}</div></template>\n<!-- <script>x</script> -->\n<script>$app</script>\n<style>p {}</style>")
    val project = ProjectImpl(tmp.root.toPath().resolve("p"))
    fun resolve(url: String, content: String?) = resolveFileBySourceUrl(project, Urls.newFromIdea(url), content)?.path?.removePrefix(project.basePath)

    // One changed line still picks src/app.js over lib/app.js, whose names differ on every line.
    assertEquals("/src/app.js", resolve("http://localhost/x/app.js", app.replace("value3 ", "value3b ")))
    // The URL lacks the .js extension and still resolves.
    assertEquals("/src/app.js", resolve("http://localhost/x/app", app))
    // Three files are named app.js, and without content none is chosen.
    assertNull(resolve("http://localhost/x/app.js", null))
    // Even content identical to the one-line build/app.js resolves to nothing.
    assertNull(resolve("webpack:///app.js", "var a=" + "1+".repeat(1500) + "1;"))
    // The node_modules file is found from the URL path alone, without content, although the URL
    // adds a src segment.
    assertEquals("/node_modules/pkg/index.js", resolve("webpack:///src/node_modules/pkg/index.js", null))
    // The content matches the component's real script block, which follows a commented-out script
    // tag.
    assertEquals("/comp.vue", resolve("webpack:///comp.vue", app))
  }

  @Test
  fun findsProjectCopyOfFileInAsarArchive() {
    val packageJson = """{"name": "electron-app", "version": "1.0.0", "main": "lib/main.js"}"""
    val files = linkedMapOf("package.json" to packageJson, "lib/main.js" to app)
    write("p/app/package.json", packageJson)
    write("p/app/lib/main.js", app)
    // A second copy of main.js exists under other/, but only app/ also holds the archive's
    // package.json.
    write("p/other/lib/main.js", app)
    val archive = File(tmp.root, "dist/app.asar").apply { parentFile.mkdirs(); writeBytes(asar(files)) }
    val project = ProjectImpl(tmp.root.toPath().resolve("p"))

    // The result is the copy under app/, next to the package.json equal to the archived one.
    val found = AsarFileFinder().findFileIfAsar(Urls.newLocalFileUrl(archive.path + "/lib/main.js"), project)
    assertEquals(project.basePath + "/app/lib/main.js", found?.path)
    assertNull(AsarFileFinder().findFileIfAsar(Urls.newLocalFileUrl(archive.path + "/lib/none.js"), project))
  }

  // Electron's layout: pickled header size, pickled JSON header (offsets as strings), then the file data
  private fun asar(files: Map<String, String>): ByteArray {
    // offset grows by each file's byte size in map order, the same order in which data
    // concatenates the contents.
    var offset = 0
    val root = StringBuilder()
    val data = files.values.joinToString("").toByteArray()
    // Files are grouped by parent directory: root files go straight into the top "files" object,
    // others under an entry named after their directory.
    val dirs = files.keys.groupBy { it.substringBeforeLast('/', "") }
    for ((dir, names) in dirs) {
      val entries = names.joinToString(",") { name ->
        val size = files.getValue(name).toByteArray().size
        """"${name.substringAfterLast('/')}": {"size": $size, "offset": "$offset"}""".also { offset += size }
      }
      root.append(if (root.isEmpty()) "" else ",").append(if (dir.isEmpty()) entries else """"$dir": {"files": {$entries}}""")
    }
    val json = """{"files": {$root}}""".toByteArray()
    // Rounds the JSON length up to a multiple of 4: 70 bytes gives 72.
    val padded = (json.size + 3) / 4 * 4
    // With 70 JSON bytes padded to 72, the four ints are 4, 80, 76 and 70. The JSON starts at byte
    // 16 and, after the padding is skipped, the file data starts at byte 88.
    return ByteBuffer.allocate(16 + padded + data.size).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(4).putInt(8 + padded).putInt(4 + padded).putInt(json.size).put(json).position(16 + padded).put(data).array()
  }
}

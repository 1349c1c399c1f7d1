package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import org.jetbrains.wip.WipVm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.Base64

class SourceMapsTest : DebugSessionTestBase() {
  @Test
  fun breakpointInOriginalSourceStopsThroughInlineMap() {
    // The map is embedded as a base64 data URI on the script's last line, so no separate .map file
    // exists; pausing in app.ts shows the breakpoint was translated through it.
    val map = """{"version":3,"sources":["src/app.ts"],"mappings":"AACA;EACA;AACA"}"""
    file("page.html", "<script src=\"app.js\"></script>")
    file("app.js", "setInterval(function tick() {\n  var n = 1\n}, 100)\n//# sourceMappingURL=data:application/json;base64," + Base64.getEncoder().encodeToString(map.toByteArray()))
    val app = file("src/app.ts", "// app\nsetInterval(function tick(): void {\n  let n: number = 1\n}, 100)\n")
    lineBreakpoint(app, 2)
    debugPage()
    waitForPause("app.ts:3")
  }

  @Test
  fun nodeBreakpointInSymlinkedFileStopsInItsTarget() {
    val real = Files.createTempDirectory("real").resolve("app.js")
    // link.js in the test directory points at app.js in a separate temp directory; the expected
    // pause names the target, app.js, although the breakpoint is set on the link.
    Files.createSymbolicLink(dir.toPath().resolve("link.js"), real)
    val link = file("link.js", "let total = 0\nfor (let i = 0; i < 3; i++) {\n  total += i\n}\n")
    lineBreakpoint(link, 2)
    debugNode(link)
    waitForPause("app.js:3")
    real.parent.toFile().deleteRecursively()
  }

  @Test
  fun libraryScriptsAreDetectedAndUpdatedStepFiltersSkipFilteredCode() {
    file("node_modules/lib/index.js", "exports.f = () => 1\n")
    file("util.js", "exports.g = function () {\n  return 2\n}\n")
    val script = file("app.js", "const lib = require('./node_modules/lib/index.js')\nconst util = require('./util.js')\nlet n = lib.f()\nn += util.g()\nconsole.log(n)\n")
    lineBreakpoint(script, 3)
    debugNode(script)
    waitForPause("app.js:4")
    // Finds the loaded script whose URL ends with name and asks the process whether it counts as
    // library code; first throws if no script matches.
    fun library(name: String) = process.isLibraryFile(process.mainVm!!.scriptManager.scripts.first { it.url.toString().endsWith(name) })
    // Project files are not library code, while the script under node_modules and Node's internal
    // CommonJS loader script are.
    assertEquals(listOf(false, false, true, true), listOf("/app.js", "/util.js", "/lib/index.js", "cjs/loader").map(::library))
    val filters = JavaScriptDebuggerSettings.getInstance().steppingFilters
    filters.add(JavaScriptDebuggerSettings.SteppingFilter("*/util.js"))
    try {
      val pausedIn = StringBuffer()
      (process.mainVm as WipVm).commandProcessor.eventMap.add("Debugger.paused") { pausedIn.append(it) }
      process.stepFiltersUpdated()
      session.stepInto()
      waitForPause("app.js:5")
      assertFalse("the VM itself skips filtered code", "exports.g" in pausedIn)
    }
    finally {
      filters.clear()
    }
  }

  @Test
  fun remotePageStopsInMappedLocalFilesAndUpdatedMappingsSetBreakpointsAgain() {
    val js = "setInterval(function tick() {\n  var n = 1\n  n++\n}, 100)\n"
    val served = Files.createTempDirectory("served").toFile()
    File(served, "page.html").writeText("<script src=\"app.js\"></script>")
    File(served, "app.js").writeText(js)
    val url = serve(served)
    lineBreakpoint(file("web/app.js", js), 1)
    lineBreakpoint(file("other/app.js", js), 2)
    // Only web/ is mapped to the served URL, so at first only the breakpoint in web/app.js binds.
    debugPage("$url/page.html") { it.mappings = listOf(RemoteUrlMappingBean("$dir/web", url)) }
    // Formats the current position as a path relative to dir plus the 1-based line, and waits
    // until it equals expected.
    fun pausedIn(expected: String) = waitFor { session.isPaused && session.currentPosition!!.let { "${it.file.path.removePrefix("$dir/")}:${it.line + 1}" } == expected }
    pausedIn("web/app.js:2")
    process.updateRemoteUrlMappings(listOf(RemoteUrlMappingBean("$dir/other", url)))
    session.resume()
    pausedIn("other/app.js:3")
  }
}

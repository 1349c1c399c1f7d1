package com.intellij.javascript.debugger

import org.junit.Test
import java.util.Base64

class SourceMapsTest : DebugSessionTestBase() {
  @Test
  fun breakpointInOriginalSourceStopsThroughInlineMap() {
    val map = """{"version":3,"sources":["src/app.ts"],"mappings":"AACA;EACA;AACA"}"""
    file("page.html", "<script src=\"app.js\"></script>")
    file("app.js", "setInterval(function tick() {\n  var n = 1\n}, 100)\n//# sourceMappingURL=data:application/json;base64," + Base64.getEncoder().encodeToString(map.toByteArray()))
    val original = file("src/app.ts", "// original\nsetInterval(function tick(): void {\n  let n: number = 1\n}, 100)\n")
    lineBreakpoint(original, 2)
    debugPage()
    waitForPause("app.ts:3")
  }
}

package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.DebugSessionTestBase
import org.junit.Test

class SourceMapDebugTest : DebugSessionTestBase() {
  @Test
  fun breakpointInOriginalSourceStopsThere() {
    val source = file("src/app.ts", "let n: number = 0\nsetInterval(() => {\n  n++\n}, 100)\n")
    file("app.js", "var n = 0;\nsetInterval(function () {\n    n++;\n}, 100);\n//# sourceMappingURL=app.js.map\n")
    file("app.js.map", """{"version":3,"file":"app.js","sources":["src/app.ts"],"mappings":"AAAA;AACA;IACE;AACF"}""")
    file("page.html", "<script src=\"app.js\"></script>")
    lineBreakpoint(source, 2)
    debugPage()
    waitForPause("app.ts:3")
  }
}

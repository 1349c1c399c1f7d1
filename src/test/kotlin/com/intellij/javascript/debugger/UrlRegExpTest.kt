/*
 * Checks the regular expressions built for script URLs and escaped paths against sample URLs.
 */
package com.intellij.javascript.debugger

import com.intellij.util.Urls
import org.jetbrains.debugger.Location
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlRegExpTest {
  @Test
  fun urlRegExpAllowsParametersAndCaseOnlyWhenAsked() {
    val location = Location(Urls.newFromIdea("http://localhost:8080/app/main.js"), 1, 0)
    // With false, case differences and a query string still match, but the dot stays literal and
    // nothing may follow the extension; with true, a case change fails.
    val regExp = createUrlRegExp(location, false)
    assertTrue(match(regExp, "http://localhost:8080/App/Main.js?v=3"))
    assertFalse(match(regExp, "http://localhost:8080/app/mainXjs"))
    assertFalse(match(regExp, "http://localhost:8080/app/main.jsx"))
    assertFalse(match(createUrlRegExp(location, true), "http://localhost:8080/App/main.js"))
  }

  @Test
  fun escapedPathMatchesEitherSeparator() {
    val builder = StringBuilder()
    escapePath(true, builder, "/app/node_modules/lib/a.js", 17, useCaseSensitiveUrl = true)
    // The appended '$' anchors the end, so a.jsx fails, while backslash and slash separators both
    // match.
    val regExp = builder.append('$').toString()
    assertTrue(match(regExp, "C:\\work\\node_modules\\lib\\a.js"))
    assertTrue(match(regExp, "file:///work/node_modules/lib/a.js"))
    assertFalse(match(regExp, "/work/node_modules/lib/a.jsx"))
  }
}

/*
 * Helpers for scripts and URLs. Pattern matching treats an invalid regexp as no match, and
 * createUrlRegExp builds an anchored pattern by escaping the URL character by character.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.application.ReadAction
import com.intellij.util.Url
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import java.util.concurrent.Callable

// scripts of console and watch evaluations come without a URL
fun isEvaluatedOneLineScript(script: Script): Boolean = script.url.toExternalForm().isEmpty()

/**
 * Runs the block in a non-blocking read action and waits on the calling thread for its result.
 */
fun <T> computeInNBRA(block: () -> T): T = ReadAction.nonBlocking(Callable { block() }).executeSynchronously()

fun hasWebpackScheme(url: Url): Boolean = url.scheme == "webpack" || url.scheme == "webpack-internal"

/**
 * The match may occur anywhere in the URL, and a malformed pattern yields false instead of
 * throwing.
 */
fun match(regExp: String, url: String): Boolean = try {
  Regex(regExp).containsMatchIn(url)
}
catch (e: IllegalArgumentException) {
  false
}

fun matches(regExp: String, url: Url): Boolean = match(regExp, url.toExternalForm())

// a regexp for the location's URL: any query or fragment allowed, letters of any case unless useCaseSensitiveUrl
fun createUrlRegExp(location: Location, useCaseSensitiveUrl: Boolean): String {
  val builder = StringBuilder("^")
  escapePath(false, builder, location.url.trimParameters().toExternalForm(), useCaseSensitiveUrl = useCaseSensitiveUrl)
  return builder.append("([;?#!].*)?$").toString()
}

// anySeparator: '/' and '\' each match either separator
fun escapePath(anySeparator: Boolean, builder: StringBuilder, path: String, startIndex: Int = 0, useCaseSensitiveUrl: Boolean) {
  for (i in startIndex until path.length) {
    val c = path[i]
    when {
      anySeparator && (c == '/' || c == '\\') -> builder.append("[/\\\\]")
      // A letter whose two cases differ becomes a class such as "[aA]"; letters without case fall
      // through to the literal branch.
      !useCaseSensitiveUrl && c.isLetter() && c.lowercaseChar() != c.uppercaseChar() -> builder.append('[').append(c.lowercaseChar()).append(c.uppercaseChar()).append(']')
      // Every other character is escaped, so "." becomes "\." and cannot match an arbitrary
      // character.
      c.isLetterOrDigit() || c == '_' -> builder.append(c)
      else -> builder.append('\\').append(c)
    }
  }
}

/*
 * Gives a Path for the string only if it names an existing regular file, else null.
 */
package com.intellij.javascript.debugger.sourcemap

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

fun String.regularFile(): Path? = try {
  Path.of(this).takeIf { Files.isRegularFile(it) }
}
catch (e: InvalidPathException) {
  null
}

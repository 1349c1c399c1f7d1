// Stand-in for the host platform's path helper: the path ends with the given name at a separator.
package com.intellij.openapi.util.io

fun String.endsWithName(name: String): Boolean =
  endsWith(name) && (length == name.length || this[length - name.length - 1] == '/' || this[length - name.length - 1] == '\\' || name.startsWith("/"))

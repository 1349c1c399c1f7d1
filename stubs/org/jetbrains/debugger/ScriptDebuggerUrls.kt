// Stand-in for the script-debugger library's URL helpers.
package org.jetbrains.debugger

import com.intellij.util.Url

object ScriptDebuggerUrls {
  @JvmStatic
  fun toFilePath(url: Url): String? = if (url.isInLocalFileSystem) url.path else null
}

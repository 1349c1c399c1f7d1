// Stand-in for the script-debugger library's URL helpers.
package org.jetbrains.debugger

import com.intellij.util.Url
import com.intellij.util.Urls

object ScriptDebuggerUrls {
  @JvmStatic fun toFilePath(url: Url): String? = if (url.isInLocalFileSystem) url.path else null
  @JvmStatic fun newLocalFileUrl(path: String): Url = Urls.newLocalFileUrl(path)
  @JvmStatic fun parse(url: String): Url = if (url.startsWith("/")) Urls.newLocalFileUrl(url) else Urls.newFromEncoded(url)
}

// Stand-in for the host platform's URL utilities.
package com.intellij.util.io

object URLUtil {
  @JvmStatic
  fun isDataUri(value: String): Boolean = value.startsWith("data:")
}

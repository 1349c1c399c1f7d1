/*
 * Formats localized messages: the bundle loads on first use, and params fill the key's
 * MessageFormat pattern.
 */
package com.intellij.javascript.debugger

import java.text.MessageFormat
import java.util.ResourceBundle

object JSDebuggerBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.JSDebuggerBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

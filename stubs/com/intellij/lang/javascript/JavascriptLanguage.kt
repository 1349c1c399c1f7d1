// Stands in for the JavaScript plug-in's language.
package com.intellij.lang.javascript

import com.intellij.lang.Language

class JavascriptLanguage private constructor() : Language("JavaScript") {
  companion object {
    @JvmField
    val INSTANCE = JavascriptLanguage()
  }
}

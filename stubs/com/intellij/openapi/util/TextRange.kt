// Stands in for the host platform's text range.
package com.intellij.openapi.util

open class TextRange(val startOffset: Int, val endOffset: Int)

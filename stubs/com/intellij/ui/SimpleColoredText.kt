// Stand-in for the host's text made of colored fragments (plain text here)
package com.intellij.ui

class SimpleColoredText(private val text: String = "") {
  override fun toString() = text
}

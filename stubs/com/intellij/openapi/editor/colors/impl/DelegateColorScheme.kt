// Stands in for the host's delegating color scheme: a scheme whose base can be swapped and whose editor font size can be set.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType

class DelegateColorScheme(var delegate: EditorColorsScheme) : EditorColorsScheme {
  var editorFontSize: Int = delegate.consoleFontSize

  override fun getConsoleFontName() = delegate.consoleFontName
  override fun getConsoleFontSize() = delegate.consoleFontSize
  override fun getConsoleLineSpacing() = delegate.consoleLineSpacing
  override fun getFont(key: EditorFontType) = delegate.getFont(key)
  override fun getDefaultBackground() = delegate.defaultBackground
  override fun getColor(key: ColorKey) = delegate.getColor(key)
}

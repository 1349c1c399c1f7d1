// Stand-in for the host's UI settings (no presentation mode, no font scaling)
package com.intellij.ide.ui

class UISettings {
  var presentationMode = false

  companion object {
    private val instance = UISettings()
    @JvmStatic fun getInstance() = instance
    @JvmStatic fun getDefFontScale() = 1f
  }
}

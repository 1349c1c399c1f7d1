// Stand-in for the host's derived UI settings
package com.intellij.ide.ui

class UISettingsUtils {
  var presentationModeFontSize = 24f

  companion object {
    private val instance = UISettingsUtils()
    @JvmStatic fun getInstance() = instance
  }
}

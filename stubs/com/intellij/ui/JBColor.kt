// Stand-in for the host's color with a light and a dark variant (the light theme is used)
package com.intellij.ui

import java.awt.Color

class JBColor(regular: Color, val dark: Color) : Color(regular.rgb, true) {
  companion object {
    @JvmStatic fun isBright() = true
  }
}

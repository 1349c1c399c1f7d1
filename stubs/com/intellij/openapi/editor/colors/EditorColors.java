// Stand-in for the host platform's editor color keys.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
  ColorKey SELECTION_BACKGROUND_COLOR = ColorKey.createColorKey("SELECTION_BACKGROUND");
  ColorKey SELECTION_FOREGROUND_COLOR = ColorKey.createColorKey("SELECTION_FOREGROUND");
}

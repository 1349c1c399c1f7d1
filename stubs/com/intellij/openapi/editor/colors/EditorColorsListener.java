// Stand-in for the host platform's listener of color scheme changes.
package com.intellij.openapi.editor.colors;

@FunctionalInterface
public interface EditorColorsListener {
  void globalSchemeChange(EditorColorsScheme scheme);
}

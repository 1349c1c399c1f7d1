// Stand-in for the host platform's color scheme: fonts, background and keyed colors.
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;

public interface EditorColorsScheme {
  String getConsoleFontName();
  int getConsoleFontSize();
  float getConsoleLineSpacing();
  Font getFont(EditorFontType key);
  Color getDefaultBackground();
  Color getColor(ColorKey key);
}

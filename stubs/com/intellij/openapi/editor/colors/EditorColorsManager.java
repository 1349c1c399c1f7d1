// Stand-in for the host platform's color scheme manager: one light global scheme.
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();

  private final EditorColorsScheme globalScheme = new EditorColorsScheme() {
    private final Map<ColorKey, Color> colors = Map.of(EditorColors.SELECTION_BACKGROUND_COLOR, new Color(0xA6D2FF),
                                                       EditorColors.SELECTION_FOREGROUND_COLOR, Color.BLACK);

    @Override public String getConsoleFontName() { return "Monospaced"; }
    @Override public int getConsoleFontSize() { return 13; }
    @Override public float getConsoleLineSpacing() { return 1.2f; }
    // Editor types get the console font too, styled by ordinal mod 4 (CONSOLE_BOLD: 5 % 4 = 1,
    // bold); IntelliJ uses the editor font for them.
    @Override public Font getFont(EditorFontType key) { return new Font(getConsoleFontName(), key.ordinal() % 4, getConsoleFontSize()); }
    @Override public Color getDefaultBackground() { return Color.WHITE; }
    @Override public Color getColor(ColorKey key) { return colors.get(key); }
  };

  public static final com.intellij.util.messages.Topic<EditorColorsListener> TOPIC = new com.intellij.util.messages.Topic<>("editor colors", EditorColorsListener.class);

  public static EditorColorsManager getInstance() { return INSTANCE; }

  public EditorColorsScheme getGlobalScheme() { return globalScheme; }
}

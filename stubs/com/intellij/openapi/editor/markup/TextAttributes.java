// Stand-in for the host platform's text attributes: colors, font style (java.awt.Font bits) and effects.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

public class TextAttributes {
  private final Color foregroundColor;
  private final Color backgroundColor;
  private final int fontType;
  private final Map<EffectType, Color> effects = new EnumMap<>(EffectType.class);

  public TextAttributes() { this(null, null, null, null, 0); }

  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType, int fontType) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.fontType = fontType;
    if (effectType != null) effects.put(effectType, effectColor);
  }

  public Color getForegroundColor() { return foregroundColor; }
  public Color getBackgroundColor() { return backgroundColor; }
  public int getFontType() { return fontType; }
  /**
   * Builds a fresh flyweight holding only the effects; IntelliJ's flyweight also holds the colors
   * and font type.
   */
  public AttributesFlyweight getFlyweight() { return new AttributesFlyweight(java.util.Collections.unmodifiableMap(effects)); }
}

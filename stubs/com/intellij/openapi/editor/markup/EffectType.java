// Stand-in for the host platform's text effect kinds.
package com.intellij.openapi.editor.markup;

public enum EffectType {
  LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, STRIKEOUT, BOLD_LINE_UNDERSCORE, BOLD_DOTTED_LINE
}

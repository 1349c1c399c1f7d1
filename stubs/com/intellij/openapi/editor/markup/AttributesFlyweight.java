// Stand-in for the host platform's immutable form of text attributes.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Map;

public class AttributesFlyweight {
  private final Map<EffectType, Color> effects;

  AttributesFlyweight(Map<EffectType, Color> effects) { this.effects = effects; }

  public Map<EffectType, Color> getAllEffects() { return effects; }
}

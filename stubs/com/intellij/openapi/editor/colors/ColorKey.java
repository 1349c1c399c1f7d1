// Stand-in for the host platform's key of a scheme color.
package com.intellij.openapi.editor.colors;

public final class ColorKey {
  private final String name;

  private ColorKey(String name) { this.name = name; }

  /**
   * Each call makes a new key; the host keeps one per name.
   */
  public static ColorKey createColorKey(String name) { return new ColorKey(name); }
}

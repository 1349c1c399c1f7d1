// Stand-in for the host platform's console content types: a name and its text attributes.
package com.intellij.execution.ui;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConsoleViewContentType {
  private static final List<ConsoleViewContentType> registered = new ArrayList<>();

  public static final ConsoleViewContentType NORMAL_OUTPUT = register("NORMAL_OUTPUT", Color.BLACK, Font.PLAIN);
  public static final ConsoleViewContentType ERROR_OUTPUT = register("ERROR_OUTPUT", Color.RED, Font.PLAIN);
  public static final ConsoleViewContentType USER_INPUT = register("USER_INPUT", new Color(0, 128, 0), Font.PLAIN);
  public static final ConsoleViewContentType SYSTEM_OUTPUT = register("SYSTEM_OUTPUT", Color.GRAY, Font.PLAIN);
  public static final ConsoleViewContentType LOG_ERROR_OUTPUT = register("LOG_ERROR_OUTPUT", Color.RED, Font.PLAIN);
  public static final ConsoleViewContentType LOG_WARNING_OUTPUT = register("LOG_WARNING_OUTPUT", new Color(153, 102, 0), Font.PLAIN);
  public static final ConsoleViewContentType LOG_INFO_OUTPUT = register("LOG_INFO_OUTPUT", Color.DARK_GRAY, Font.PLAIN);
  public static final ConsoleViewContentType LOG_DEBUG_OUTPUT = register("LOG_DEBUG_OUTPUT", Color.GRAY, Font.ITALIC);

  private final String name;
  private final TextAttributes attributes;

  public ConsoleViewContentType(String name, TextAttributes attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  /**
   * Attributes are fixed colors here, while the host's types take theirs from the editor color
   * scheme.
   */
  private static ConsoleViewContentType register(String name, Color foreground, int fontType) {
    ConsoleViewContentType type = new ConsoleViewContentType(name, new TextAttributes(foreground, null, null, null, fontType));
    registered.add(type);
    return type;
  }

  public static Collection<ConsoleViewContentType> getRegisteredTypes() { return registered; }

  public TextAttributes getAttributes() { return attributes; }

  @Override public String toString() { return name; }
}

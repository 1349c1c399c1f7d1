// Stands in for the host's text document: text with line offsets.
package com.intellij.openapi.editor;

public class Document {
  private String text;
  public Document(CharSequence text) { this.text = text.toString(); }
  public String getText() { return text; }
  public CharSequence getCharsSequence() { return text; }
  public void setText(CharSequence text) { this.text = text.toString(); }
  public int getTextLength() { return text.length(); }
  public int getLineCount() { return text.isEmpty() ? 1 : getLineNumber(text.length()) + 1; }
  /**
   * Out-of-range offsets are clamped here, unlike IntelliJ, which throws
   * IndexOutOfBoundsException.
   */
  public int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) if (text.charAt(i) == '\n') line++;
    return line;
  }
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int l = 0; l < line; l++) {
      int next = text.indexOf('\n', offset);
      if (next < 0) return text.length();
      offset = next + 1;
    }
    return offset;
  }
  public int getLineEndOffset(int line) {
    int end = text.indexOf('\n', getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }
}

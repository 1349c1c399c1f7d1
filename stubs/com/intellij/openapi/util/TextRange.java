// Stand-in for the host platform's text range: start and end offsets.
package com.intellij.openapi.util;

public class TextRange {
  private final int startOffset;
  private final int endOffset;

  public TextRange(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) { return new TextRange(startOffset, endOffset); }
  public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }

  public int getStartOffset() { return startOffset; }
  public int getEndOffset() { return endOffset; }
}

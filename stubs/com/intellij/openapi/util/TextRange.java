// Stand-in for the host platform's text range: start and end offsets.
package com.intellij.openapi.util;

public class TextRange {
  private final int startOffset;
  private final int endOffset;

  /**
   * Accepts any offsets, even start past end; IntelliJ rejects those with
   * IllegalArgumentException.
   */
  public TextRange(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) { return new TextRange(startOffset, endOffset); }
  public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }

  public int getStartOffset() { return startOffset; }
  public int getEndOffset() { return endOffset; }
  public int getLength() { return endOffset - startOffset; }

  @Override public boolean equals(Object o) { return o instanceof TextRange && ((TextRange)o).startOffset == startOffset && ((TextRange)o).endOffset == endOffset; }
  @Override public int hashCode() { return 31 * startOffset + endOffset; }
  @Override public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}

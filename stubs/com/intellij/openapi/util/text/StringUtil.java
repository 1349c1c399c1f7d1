// Stand-in for the host platform's string utilities.
package com.intellij.openapi.util.text;

import com.intellij.openapi.util.TextRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StringUtil {
  public static boolean equals(CharSequence s1, CharSequence s2) {
    return s1 == null ? s2 == null : s2 != null && s1.toString().contentEquals(s2);
  }

  // ranges of the runs of characters between separators; empty runs give no range
  public static List<TextRange> getWordIndicesIn(String text, Set<Character> separators) {
    List<TextRange> result = new ArrayList<>();
    int start = -1;
    for (int i = 0; i <= text.length(); i++) {
      boolean separator = i == text.length() || separators.contains(text.charAt(i));
      if (separator && start >= 0) {
        result.add(new TextRange(start, i));
        start = -1;
      }
      else if (!separator && start < 0) {
        start = i;
      }
    }
    return result;
  }
}

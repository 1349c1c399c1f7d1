// Stand-in for the host platform's glob-to-regex conversion: "*" any run, "?" one character, the rest literal.
package com.intellij.util;

public class PatternUtil {
  public static String convertToRegex(String pattern) {
    StringBuilder sb = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '*') sb.append(".*");
      else if (c == '?') sb.append('.');
      else sb.append("\\^$.|+()[]{}".indexOf(c) >= 0 ? "\\" + c : String.valueOf(c));
    }
    return sb.toString();
  }
}

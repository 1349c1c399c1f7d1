// Stands in for the host platform's AST node: the range of its PSI element.
package com.intellij.lang

import com.intellij.openapi.util.TextRange

class ASTNode(val textRange: TextRange) {
  val startOffset: Int get() = textRange.startOffset
}

// Stand-in for the host platform's PSI element: a node of a file's syntax tree.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  PsiElement getParent();
  PsiElement[] getChildren();
  String getText();
  TextRange getTextRange();

  default ASTNode getNode() { return new ASTNode(getTextRange()); }
  default int getTextOffset() { return getTextRange().getStartOffset(); }
  /**
   * Always true here, while platform PSI becomes invalid once its file is reparsed.
   */
  default boolean isValid() { return true; }
  default void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }

  default void acceptChildren(PsiElementVisitor visitor) {
    for (PsiElement child : getChildren()) child.accept(visitor);
  }

  default PsiFile getContainingFile() {
    PsiElement element = this;
    while (!(element instanceof PsiFile)) element = element.getParent();
    return (PsiFile)element;
  }
}

// Stands in for the host platform's PSI element.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  PsiElement getParent();

  PsiElement[] getChildren();

  PsiFile getContainingFile();

  TextRange getTextRange();

  String getText();

  void accept(PsiElementVisitor visitor);

  default void acceptChildren(PsiElementVisitor visitor) {
    for (PsiElement child : getChildren()) child.accept(visitor);
  }

  default ASTNode getNode() {
    return new ASTNode(getTextRange());
  }

  default int getTextOffset() {
    return getTextRange().getStartOffset();
  }

  default boolean isValid() {
    return true;
  }
}

// Stand-in for the host platform's PSI element: a node of a file's syntax tree.
package com.intellij.psi;

public interface PsiElement {
  PsiElement getParent();
  PsiElement[] getChildren();
  String getText();
}

// Stands in for the host platform's PSI visitor.
package com.intellij.psi

abstract class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

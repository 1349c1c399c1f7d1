// Stand-in for the host platform's PsiFile (minimal; the platform stubs replace it)
package com.intellij.psi;

public interface PsiFile extends PsiElement {
  PsiElement findElementAt(int offset);
}

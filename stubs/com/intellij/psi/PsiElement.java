// Stand-in for the host platform's PsiElement (minimal; the platform stubs replace it)
package com.intellij.psi;

public interface PsiElement {
}

// Stands in for the host platform's PSI tree helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.firstOrNull(aClass::isInstance)?.let(aClass::cast)

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> =
    element?.children.orEmpty().flatMap { listOfNotNull(it.takeIf(aClass::isInstance)?.let(aClass::cast)) + findChildrenOfType(it, aClass) }
}

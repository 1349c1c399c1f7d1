// Stand-in for the host platform's PSI tree walking.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PsiTreeUtil {
  public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> aClass) {
    List<T> result = new ArrayList<>();
    if (element != null) collect(element, aClass, result);
    return result;
  }

  private static <T extends PsiElement> void collect(PsiElement element, Class<T> aClass, List<T> result) {
    for (PsiElement child : element.getChildren()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
      collect(child, aClass, result);
    }
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
    // Unlike the platform, which stops at the containing file, this climbs until getParent gives
    // null.
    for (PsiElement e = element == null || !strict ? element : element.getParent(); e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }
}

// Stand-in for the host platform's XML/HTML tag.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends PsiElement {
  String getName();
  XmlTagValue getValue();
}

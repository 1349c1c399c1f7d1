// Stand-in for the host platform's XML/HTML PSI file.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;

public interface XmlFile extends PsiFile {
}

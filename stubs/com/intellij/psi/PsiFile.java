// Stand-in for the host platform's PSI file: the root element of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  VirtualFile getVirtualFile();
  Project getProject();

  default PsiElement findElementAt(int offset) {
    if (offset < 0 || offset >= getTextRange().getEndOffset()) return null;
    PsiElement element = this;
    descend:
    while (true) {
      // Where no child covers the offset, the enclosing element is returned; the platform returns
      // a leaf.
      for (PsiElement child : element.getChildren()) {
        if (child.getTextRange().getStartOffset() <= offset && offset < child.getTextRange().getEndOffset()) {
          element = child;
          continue descend;
        }
      }
      return element;
    }
  }
}

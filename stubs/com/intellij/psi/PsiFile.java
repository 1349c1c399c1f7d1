// Stands in for the host platform's PSI file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  Project getProject();

  VirtualFile getVirtualFile();

  PsiElement findElementAt(int offset);
}

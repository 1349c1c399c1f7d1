// Stand-in for the host platform's PSI file: the root element of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  VirtualFile getVirtualFile();
  Project getProject();
}

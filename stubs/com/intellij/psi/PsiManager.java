// Stand-in for the host platform's PsiManager (minimal; the platform stubs replace it)
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class PsiManager {
  private static PsiManager instance;
  public static PsiManager getInstance(Project project) { return instance; }
  public abstract PsiFile findFile(VirtualFile file);
}

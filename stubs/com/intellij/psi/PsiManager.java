// Stand-in for the host platform's PSI manager: HTML-like files give an XmlFile from a tag scan.
package com.intellij.psi;

import com.intellij.lang.javascript.psi.JSFileImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFileImpl;
import java.util.Set;

public class PsiManager {
  private static final Set<String> XML_EXTENSIONS = Set.of("vue", "html", "htm", "xhtml", "xml");
  private final Project project;

  private PsiManager(Project project) { this.project = project; }

  public static PsiManager getInstance(Project project) { return new PsiManager(project); }

  /**
   * Parses afresh on every call, where the platform caches one PSI file per virtual file.
   */
  public PsiFile findFile(VirtualFile file) {
    if (file.isDirectory()) return null;
    if (file.getFileType().getDefaultExtension().equals("js")) return new JSFileImpl(project, file);
    return XML_EXTENSIONS.contains(file.getFileType().getDefaultExtension()) ? new XmlFileImpl(file, project) : null;
  }
}

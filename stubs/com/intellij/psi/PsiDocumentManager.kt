// Stands in for the host platform's PSI-to-document bridge.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

object PsiDocumentManager {
  @JvmStatic
  fun getInstance(project: Project) = this

  /**
   * Each call makes a new Document from the text, unlike the platform, which returns the file's
   * one cached document.
   */
  fun getDocument(file: PsiFile): Document? = Document(file.text)
}

// Stands in for the host's language console view: an output console with an input editor.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

public interface LanguageConsoleView extends ConsoleView {
  EditorEx getConsoleEditor();
  Project getProject();
  boolean isEditable();
  void setEditable(boolean editable);
}

// Stand-in for the host's event of an action: where it runs and how it is shown
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Project project;
  private final Presentation presentation;

  public AnActionEvent(Project project, Presentation presentation) {
    this.project = project;
    this.presentation = presentation;
  }

  public Project getProject() { return project; }
  public Presentation getPresentation() { return presentation; }
}

// Stand-in for the host platform's project implementation: a project opened from a directory.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import java.nio.file.Path;

public class ProjectImpl implements Project {
  private final String basePath;

  public ProjectImpl(Path dir) { basePath = dir.toAbsolutePath().normalize().toString(); }

  @Override public String getBasePath() { return basePath; }
}

// Stand-in for the host platform's Project (minimal; the platform stubs replace it)
package com.intellij.openapi.project;

public interface Project {
}

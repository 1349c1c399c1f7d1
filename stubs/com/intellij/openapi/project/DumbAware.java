// Stand-in for the host platform's marker of actions that work while indexing.
package com.intellij.openapi.project;

public interface DumbAware {
}

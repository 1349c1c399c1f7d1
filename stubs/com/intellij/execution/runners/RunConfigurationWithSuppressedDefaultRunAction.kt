// Stand-in for the host's marker of a configuration that has no default run action
package com.intellij.execution.runners

interface RunConfigurationWithSuppressedDefaultRunAction

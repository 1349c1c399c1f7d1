// Stand-in for the host's a configuration that has no default debug action
package com.intellij.execution.configurations

interface RunConfigurationWithSuppressedDefaultDebugAction

// Stand-in for the host's a program runner's settings
package com.intellij.execution.configurations

interface RunnerSettings

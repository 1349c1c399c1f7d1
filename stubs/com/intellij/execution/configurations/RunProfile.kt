// Stand-in for the host's a run configuration or anything else that can be run
package com.intellij.execution.configurations

interface RunProfile

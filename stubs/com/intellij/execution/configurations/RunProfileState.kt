// Stand-in for the host's the state of a run profile about to run
package com.intellij.execution.configurations

interface RunProfileState

// Stand-in for the host's environment of one run: executor, profile and project
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val executor: Executor, val runProfile: RunProfile, val project: Project)

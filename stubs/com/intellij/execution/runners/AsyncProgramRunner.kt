// Stand-in for the host's program runner that gives its run tab content asynchronously
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.ui.RunContentDescriptor
import org.jetbrains.concurrency.Promise

abstract class AsyncProgramRunner<S : RunnerSettings> {
  abstract fun canRun(executorId: String, profile: RunProfile): Boolean
  abstract fun getRunnerId(): String
  abstract fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?>
}

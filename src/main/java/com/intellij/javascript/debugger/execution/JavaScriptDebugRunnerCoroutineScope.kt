package com.intellij.javascript.debugger.execution

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Project service owning the scope the runner's work runs in. */
class JavaScriptDebugRunnerCoroutineScope(@Suppress("UNUSED_PARAMETER") project: Project) {
  /**
   * SupervisorJob keeps one failed child from cancelling the others.
   */
  val cs: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

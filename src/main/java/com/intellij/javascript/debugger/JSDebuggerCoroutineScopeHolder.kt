/*
 * A WeakHashMap holds the scopes, so an entry can go once its project is unreachable, and the
 * synchronized lookup makes concurrent callers share one scope. Each child gets its own
 * SupervisorJob under the project's job: cancelling the project scope cancels the child, while a
 * failure inside the child does not spread upward.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import java.util.WeakHashMap

// the root coroutine scope of the debugger, one per project
object JSDebuggerCoroutineScopeHolder {
  private val scopes = WeakHashMap<Project, CoroutineScope>()

  @Synchronized
  fun scope(project: Project): CoroutineScope =
    scopes.getOrPut(project) { CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("JSDebugger")) }

  fun createChildScope(project: Project, name: String): CoroutineScope {
    val parent = scope(project).coroutineContext
    return CoroutineScope(parent + SupervisorJob(parent.job) + CoroutineName(name))
  }
}

/*
 * Declares the javascript.debugger statistics group, version 1, and logs a session.finished event
 * to it.
 */
package com.intellij.javascript.debugger.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup

internal val GROUP = EventLogGroup("javascript.debugger", 1)

object JSDebuggerStatsCollector {
  private val SESSION_FINISHED = GROUP.registerEvent("session.finished")

  // The process argument is ignored, so the event carries no data.
  fun logSessionFinished(process: Any) = SESSION_FINISHED.log()
}

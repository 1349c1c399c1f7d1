/*
 * Logs three statistics events through their collectors and checks that each lands in the shared
 * recorded log under its group id and event id, in call order. The log is cleared first because
 * other tests record into it too.
 */
package com.intellij.javascript.debugger.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.javascript.debugger.activity.NextJsConfigStatsCollector
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageStatisticsTest {
  @Test
  fun eventsLandInTheirGroups() {
    EventLogGroup.log.clear()
    JavaScriptDebuggerEntrypointUsageCounter.logStartDebuggingButtonShown()
    JavaScriptDebuggerEntrypointUsageCounter.logDebuggableUrlClicked()
    NextJsConfigStatsCollector.clientConfigCreated.log()
    assertEquals(listOf(Triple("js.debugger.session.entrypoint", 2, "start.debugging.button.shown"),
                        Triple("js.debugger.session.entrypoint", 2, "debuggable.url.clicked"),
                        Triple("js.debugger.nextJs.configs", 1, "client.config.created")), EventLogGroup.log)
    assertEquals("js.debugger.session.entrypoint", JavaScriptDebuggerEntrypointUsageCounter.getGroup().id)
  }
}

/*
 * Counts the ways users enter a JavaScript debug session, using the group
 * js.debugger.session.entrypoint, version 2.
 */
package com.intellij.javascript.debugger.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object JavaScriptDebuggerEntrypointUsageCounter : CounterUsagesCollector() {
  /**
   * This returns the object's private GROUP, which shadows the package-level GROUP of the same
   * name.
   */
  override fun getGroup(): EventLogGroup = GROUP

  private val GROUP = EventLogGroup("js.debugger.session.entrypoint", 2)
  /**
   * Each event is registered without fields, and each log method below records one occurrence of
   * its event.
   */
  private val startDebuggingButtonShown = GROUP.registerEvent("start.debugging.button.shown")
  private val startDebuggingButtonClicked = GROUP.registerEvent("start.debugging.button.clicked")
  private val debuggableUrlShown = GROUP.registerEvent("debuggable.url.shown")
  private val debuggableUrlClicked = GROUP.registerEvent("debuggable.url.clicked")

  fun logStartDebuggingButtonShown() {
    startDebuggingButtonShown.log()
  }

  fun logStartDebuggingButtonClicked() {
    startDebuggingButtonClicked.log()
  }

  fun logDebuggableUrlShown() {
    debuggableUrlShown.log()
  }

  fun logDebuggableUrlClicked() {
    debuggableUrlClicked.log()
  }
}

/*
 * Defines a usage statistics counter group with two events, one for server and one for client
 * configuration creation, which callers log through the exposed EventId fields.
 */
package com.intellij.javascript.debugger.activity

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

internal object NextJsConfigStatsCollector : CounterUsagesCollector() {
  private val myGroup = EventLogGroup(id = "js.debugger.nextJs.configs", version = 1)
  override fun getGroup(): EventLogGroup {
    return myGroup
  }

  @JvmField
  val serverConfigCreated: EventId = myGroup.registerEvent("server.config.created")

  @JvmField
  val clientConfigCreated: EventId = myGroup.registerEvent("client.config.created")
}

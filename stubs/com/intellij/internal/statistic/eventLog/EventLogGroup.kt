// Stand-in for the host platform's usage-statistics group: its events are recorded in an in-memory event log.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventId
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String): EventId = EventId(this, eventId)

  companion object {
    // (group id, group version, event id) of every logged event, in order
    @JvmField
    val log: MutableList<Triple<String, Int, String>> = CopyOnWriteArrayList()
  }
}

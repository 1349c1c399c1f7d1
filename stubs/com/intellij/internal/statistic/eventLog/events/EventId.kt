// Stand-in for the host platform's usage-statistics event without data.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup

class EventId(val group: EventLogGroup, val eventId: String) {
  fun log() {
    EventLogGroup.log.add(Triple(group.id, group.version, eventId))
  }
}

// Stand-in for the WIP client's Log.entryAdded event data, over the event's JSON.
package org.jetbrains.wip.protocol.log

import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.obj

class EntryAddedEventData(json: JsonObject) : JsonValue(json) {
  fun entry(): LogEntryValue = LogEntryValue(json.obj("entry") ?: JsonObject())
  companion object {
    @JvmField val TYPE = EventType<EntryAddedEventData, ProtocolResponseReader>("Log.entryAdded", ::EntryAddedEventData)
  }
}

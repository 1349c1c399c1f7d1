// Stand-in for the WIP client's Log.entryAdded event data, over the event's JSON.
package org.jetbrains.wip.protocol.log

import com.google.gson.JsonObject

class EntryAddedEventData(val json: JsonObject) {
  fun entry() = LogEntryValue(json.getAsJsonObject("entry"))
}

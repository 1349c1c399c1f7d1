// Stand-in for the WIP client's Console.messageAdded event data, over the event's JSON.
package org.jetbrains.wip.protocol.console

import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.obj

class MessageAddedEventData(json: JsonObject) : JsonValue(json) {
  fun message(): ConsoleMessageValue = ConsoleMessageValue(json.obj("message") ?: JsonObject())
  companion object {
    @JvmField val TYPE = EventType<MessageAddedEventData, ProtocolResponseReader>("Console.messageAdded", ::MessageAddedEventData)
  }
}

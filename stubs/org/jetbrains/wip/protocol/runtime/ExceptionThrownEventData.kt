// Stand-in for the WIP client's Runtime.exceptionThrown event data, over the event's JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.obj

class ExceptionThrownEventData(json: JsonObject) : JsonValue(json) {
  fun exceptionDetails(): ExceptionDetailsValue = ExceptionDetailsValue(json.obj("exceptionDetails") ?: JsonObject())
  fun timestamp(): Double = json.get("timestamp")?.asDouble ?: 0.0
  companion object {
    @JvmField val TYPE = EventType<ExceptionThrownEventData, ProtocolResponseReader>("Runtime.exceptionThrown", ::ExceptionThrownEventData)
  }
}

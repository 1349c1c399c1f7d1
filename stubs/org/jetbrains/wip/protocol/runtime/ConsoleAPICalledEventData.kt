// Stand-in for the WIP client's Runtime.consoleAPICalled event data, over the event's JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.objects
import org.jetbrains.wip.protocol.protocolEnum
import org.jetbrains.wip.protocol.str

/**
 * This stub leaves out the protocol's optional context field of Runtime.consoleAPICalled.
 */
class ConsoleAPICalledEventData(json: JsonObject) : JsonValue(json) {
  enum class Type { LOG, DEBUG, INFO, ERROR, WARNING, DIR, DIRXML, TABLE, TRACE, CLEAR, START_GROUP, START_GROUP_COLLAPSED, END_GROUP, ASSERT, PROFILE, PROFILE_END, COUNT, TIME_END }
  fun type(): Type = protocolEnum(json.str("type"), Type.LOG)
  val executionContextId: Int get() = json.int("executionContextId") ?: 0
  val stackTrace: StackTraceValue? get() = json.obj("stackTrace")?.let(::StackTraceValue)
  fun args(): List<RemoteObjectValue>? = json.arr("args")?.objects()?.map(::RemoteObjectValue)
  fun timestamp(): Double = json.get("timestamp")?.asDouble ?: 0.0
  companion object {
    @JvmField val TYPE = EventType<ConsoleAPICalledEventData, ProtocolResponseReader>("Runtime.consoleAPICalled", ::ConsoleAPICalledEventData)
  }
}

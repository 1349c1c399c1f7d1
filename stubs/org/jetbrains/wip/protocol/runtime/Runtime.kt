// Stand-in for the WIP client's Runtime domain events (org.jetbrains.wip.protocol.runtime): thin wrappers over the event JSON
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
import org.jetbrains.wip.protocol.toValue

class RemoteObjectValue(json: JsonObject) : JsonValue(json) {
  val objectId: String? get() = json.str("objectId")
  fun type(): String = json.str("type") ?: "undefined"
  fun subtype(): String? = json.str("subtype")
  fun className(): String? = json.str("className")
  fun description(): String? = json.str("description")
  fun unserializableValue(): String? = json.str("unserializableValue")
  fun value(): Any? = json.get("value")?.toValue()
}

class CallFrameValue(json: JsonObject) : JsonValue(json) {
  fun functionName(): String = json.str("functionName") ?: ""
  fun scriptId(): String = json.str("scriptId") ?: ""
  fun url(): String = json.str("url") ?: ""
  fun lineNumber(): Int = json.int("lineNumber") ?: 0
  fun columnNumber(): Int = json.int("columnNumber") ?: 0
}

class StackTraceValue(json: JsonObject) : JsonValue(json) {
  fun callFrames(): List<CallFrameValue> = json.arr("callFrames")?.objects()?.map(::CallFrameValue) ?: emptyList()
  fun parent(): StackTraceValue? = json.obj("parent")?.let(::StackTraceValue)
  fun description(): String? = json.str("description")
}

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

class ExceptionDetailsValue(json: JsonObject) : JsonValue(json) {
  val url: String? get() = json.str("url")
  val lineNumber: Int get() = json.int("lineNumber") ?: 0
  val columnNumber: Int get() = json.int("columnNumber") ?: 0
  val scriptId: String? get() = json.str("scriptId")
  fun text(): String = json.str("text") ?: ""
  fun exception(): RemoteObjectValue? = json.obj("exception")?.let(::RemoteObjectValue)
  val stackTrace: StackTraceValue? get() = json.obj("stackTrace")?.let(::StackTraceValue)
}

class ExceptionThrownEventData(json: JsonObject) : JsonValue(json) {
  fun exceptionDetails(): ExceptionDetailsValue = ExceptionDetailsValue(json.obj("exceptionDetails") ?: JsonObject())
  fun timestamp(): Double = json.get("timestamp")?.asDouble ?: 0.0
  companion object {
    @JvmField val TYPE = EventType<ExceptionThrownEventData, ProtocolResponseReader>("Runtime.exceptionThrown", ::ExceptionThrownEventData)
  }
}

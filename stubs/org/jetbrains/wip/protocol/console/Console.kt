// Stand-in for the WIP client's Console domain events (org.jetbrains.wip.protocol.console): thin wrappers over the event JSON
package org.jetbrains.wip.protocol.console

import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.objects
import org.jetbrains.wip.protocol.protocolEnum
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import org.jetbrains.wip.protocol.str

class ConsoleMessageValue(json: JsonObject) : JsonValue(json) {
  enum class Level { LOG, WARNING, ERROR, DEBUG, INFO }
  fun level(): Level = protocolEnum(json.str("level"), Level.LOG)
  fun source(): String = json.str("source") ?: ""
  fun text(): String = json.str("text") ?: ""
  val url: String? get() = json.str("url")
  val line: Int get() = json.int("line") ?: 0
  val column: Int get() = json.int("column") ?: 0
  val executionContextId: Int get() = json.int("executionContextId") ?: 0
  val networkRequestId: String? get() = json.str("networkRequestId")
  val parameters: List<RemoteObjectValue>? get() = json.arr("parameters")?.objects()?.map(::RemoteObjectValue)
}

class MessageAddedEventData(json: JsonObject) : JsonValue(json) {
  fun message(): ConsoleMessageValue = ConsoleMessageValue(json.obj("message") ?: JsonObject())
  companion object {
    @JvmField val TYPE = EventType<MessageAddedEventData, ProtocolResponseReader>("Console.messageAdded", ::MessageAddedEventData)
  }
}

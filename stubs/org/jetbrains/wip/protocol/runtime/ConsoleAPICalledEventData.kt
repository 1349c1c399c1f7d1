// Stand-in for the WIP client's Runtime.consoleAPICalled event data, over the event's JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject

class ConsoleAPICalledEventData(val json: JsonObject) {
  fun type(): String = json["type"].asString
  val executionContextId: Int get() = json["executionContextId"].asInt
  val stackTrace: StackTraceValue? get() = json.getAsJsonObject("stackTrace")?.let(::StackTraceValue)
  fun args(): List<RemoteObjectValue>? = json.getAsJsonArray("args")?.map { RemoteObjectValue(it.asJsonObject) }
}

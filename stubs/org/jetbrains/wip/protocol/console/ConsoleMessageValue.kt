// Stand-in for the WIP client's Console.ConsoleMessage, over its JSON.
package org.jetbrains.wip.protocol.console

import com.google.gson.JsonObject
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.int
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

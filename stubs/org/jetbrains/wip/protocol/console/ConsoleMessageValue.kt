// Stand-in for the WIP client's Console.ConsoleMessage, over its JSON.
package org.jetbrains.wip.protocol.console

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class ConsoleMessageValue(val json: JsonObject) {
  enum class Level { LOG, WARNING, ERROR, DEBUG, INFO }

  fun level() = Level.valueOf(json["level"].asString.uppercase())
  fun text(): String = json["text"].asString
  val executionContextId: Int get() = json["executionContextId"]?.asInt ?: 0
  val line: Int get() = json["line"]?.asInt ?: -1
  val column: Int get() = json["column"]?.asInt ?: -1
  val url: String? get() = json["url"]?.asString
  val parameters: List<JsonElement>? get() = json.getAsJsonArray("parameters")?.toList()
  val networkRequestId: String? get() = json["networkRequestId"]?.asString
}

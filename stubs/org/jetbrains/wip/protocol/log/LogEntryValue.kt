// Stand-in for the WIP client's Log.LogEntry, over its JSON.
package org.jetbrains.wip.protocol.log

import com.google.gson.JsonObject

class LogEntryValue(val json: JsonObject) {
  enum class Source { XML, JAVASCRIPT, NETWORK, STORAGE, APPCACHE, RENDERING, SECURITY, DEPRECATION, WORKER, VIOLATION, INTERVENTION, RECOMMENDATION, OTHER }
  enum class Level { VERBOSE, INFO, WARNING, ERROR }

  fun source() = Source.valueOf(json["source"].asString.uppercase())
  fun level() = Level.valueOf(json["level"].asString.uppercase())
  fun text(): String = json["text"].asString
  val workerId: String? get() = json["workerId"]?.asString
  val lineNumber: Int? get() = json["lineNumber"]?.asInt
  val url: String? get() = json["url"]?.asString
  val networkRequestId: String? get() = json["networkRequestId"]?.asString
}

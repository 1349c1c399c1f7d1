// Stand-in for the WIP client's Log.LogEntry, over its JSON.
package org.jetbrains.wip.protocol.log

import com.google.gson.JsonObject
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.objects
import org.jetbrains.wip.protocol.protocolEnum
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import org.jetbrains.wip.protocol.runtime.StackTraceValue
import org.jetbrains.wip.protocol.str

/**
 * Unlike the protocol's LogEntry, this stub has no timestamp, although the protocol requires that
 * field.
 */
class LogEntryValue(json: JsonObject) : JsonValue(json) {
  enum class Source { XML, JAVASCRIPT, NETWORK, STORAGE, APPCACHE, RENDERING, SECURITY, DEPRECATION, WORKER, VIOLATION, INTERVENTION, RECOMMENDATION, OTHER }
  enum class Level { VERBOSE, INFO, WARNING, ERROR }
  fun source(): Source = protocolEnum(json.str("source"), Source.OTHER)
  fun level(): Level = protocolEnum(json.str("level"), Level.INFO)
  fun text(): String = json.str("text") ?: ""
  val url: String? get() = json.str("url")
  val lineNumber: Int? get() = json.int("lineNumber")
  val workerId: String? get() = json.str("workerId")
  val networkRequestId: String? get() = json.str("networkRequestId")
  val stackTrace: StackTraceValue? get() = json.obj("stackTrace")?.let(::StackTraceValue)
  fun args(): List<RemoteObjectValue>? = json.arr("args")?.objects()?.map(::RemoteObjectValue)
}

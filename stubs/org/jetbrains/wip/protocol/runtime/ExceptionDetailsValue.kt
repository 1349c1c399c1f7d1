// Stand-in for the WIP client's Runtime.ExceptionDetails, over its JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.str

/**
 * Reads only part of the protocol's ExceptionDetails: this stub has no exceptionId, which the
 * protocol requires, and no executionContextId.
 */
class ExceptionDetailsValue(json: JsonObject) : JsonValue(json) {
  val url: String? get() = json.str("url")
  val lineNumber: Int get() = json.int("lineNumber") ?: 0
  val columnNumber: Int get() = json.int("columnNumber") ?: 0
  val scriptId: String? get() = json.str("scriptId")
  fun text(): String = json.str("text") ?: ""
  fun exception(): RemoteObjectValue? = json.obj("exception")?.let(::RemoteObjectValue)
  val stackTrace: StackTraceValue? get() = json.obj("stackTrace")?.let(::StackTraceValue)
}

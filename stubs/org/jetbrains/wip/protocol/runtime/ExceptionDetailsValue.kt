// Stand-in for the WIP client's Runtime.ExceptionDetails, over its JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject

class ExceptionDetailsValue(val json: JsonObject) {
  val url: String? get() = json["url"]?.asString
  val lineNumber: Int get() = json["lineNumber"].asInt
  val columnNumber: Int get() = json["columnNumber"].asInt
  fun text(): String = json["text"].asString
}

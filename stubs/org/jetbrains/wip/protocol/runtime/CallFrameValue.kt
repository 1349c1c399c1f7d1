// Stand-in for the WIP client's Runtime.CallFrame, over its JSON (equal when the JSON is).
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.str

class CallFrameValue(json: JsonObject) : JsonValue(json) {
  fun functionName(): String = json.str("functionName") ?: ""
  fun scriptId(): String = json.str("scriptId") ?: ""
  fun url(): String = json.str("url") ?: ""
  fun lineNumber(): Int = json.int("lineNumber") ?: 0
  fun columnNumber(): Int = json.int("columnNumber") ?: 0
}

// Stand-in for the WIP client's Runtime.StackTrace, over its JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject

class StackTraceValue(val json: JsonObject) {
  fun callFrames(): List<CallFrameValue> = json.getAsJsonArray("callFrames").map { CallFrameValue(it.asJsonObject) }
}

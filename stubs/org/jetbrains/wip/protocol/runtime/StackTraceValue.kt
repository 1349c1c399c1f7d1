// Stand-in for the WIP client's Runtime.StackTrace, over its JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.arr
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.objects
import org.jetbrains.wip.protocol.str

/**
 * This stub leaves out the protocol's parentId, so an async parent that is only referenced by id
 * cannot be reached here.
 */
class StackTraceValue(json: JsonObject) : JsonValue(json) {
  fun callFrames(): List<CallFrameValue> = json.arr("callFrames")?.objects()?.map(::CallFrameValue) ?: emptyList()
  fun parent(): StackTraceValue? = json.obj("parent")?.let(::StackTraceValue)
  fun description(): String? = json.str("description")
}

// Stand-in for the WIP client's Runtime.CallFrame, over its JSON (equal when the JSON is).
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject

data class CallFrameValue(val json: JsonObject)

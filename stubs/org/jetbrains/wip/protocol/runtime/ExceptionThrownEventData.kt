// Stand-in for the WIP client's Runtime.exceptionThrown event data, over the event's JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject

class ExceptionThrownEventData(val json: JsonObject) {
  fun exceptionDetails() = ExceptionDetailsValue(json.getAsJsonObject("exceptionDetails"))
}

// Stand-in for the WIP client's Runtime.RemoteObject, over its JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject

class RemoteObjectValue(val json: JsonObject) {
  fun value(): Any? = json["value"]
  val objectId: String? get() = json["objectId"]?.asString
}

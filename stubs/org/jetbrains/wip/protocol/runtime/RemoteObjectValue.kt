// Stand-in for the WIP client's Runtime.RemoteObject, over its JSON.
package org.jetbrains.wip.protocol.runtime

import com.google.gson.JsonObject
import org.jetbrains.wip.protocol.JsonValue
import org.jetbrains.wip.protocol.str
import org.jetbrains.wip.protocol.toValue

/**
 * This stub leaves out the protocol's preview and customPreview fields of RemoteObject.
 */
class RemoteObjectValue(json: JsonObject) : JsonValue(json) {
  val objectId: String? get() = json.str("objectId")
  fun type(): String = json.str("type") ?: "undefined"
  fun subtype(): String? = json.str("subtype")
  fun className(): String? = json.str("className")
  fun description(): String? = json.str("description")
  fun unserializableValue(): String? = json.str("unserializableValue")
  fun value(): Any? = json.get("value")?.toValue()
}

// Stand-in for the WIP client's protocol base (org.jetbrains.wip.protocol): requests and JSON access over Gson
package org.jetbrains.wip.protocol

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Empty in this stub, and used only as the reader type argument of EventType; the real client's
 * reader parses protocol messages.
 */
class ProtocolResponseReader

private val gson = Gson()

fun jsonParams(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { for ((k, v) in pairs) if (v != null) add(k, gson.toJsonTree(v)) }

private fun JsonObject.prim(key: String) = get(key)?.takeIf { it.isJsonPrimitive }
fun JsonObject.str(key: String): String? = prim(key)?.asString
fun JsonObject.int(key: String): Int? = prim(key)?.asInt
fun JsonObject.bool(key: String): Boolean = prim(key)?.asBoolean ?: false
fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.arr(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
fun JsonArray.objects(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }

fun JsonElement.toValue(): Any? = when {
  isJsonNull -> null
  isJsonPrimitive -> asJsonPrimitive.let { if (it.isBoolean) it.asBoolean else if (it.isNumber) it.asDouble else it.asString }
  else -> this
}

inline fun <reified T : Enum<T>> protocolEnum(value: String?, default: T): T =
  value?.let { v -> enumValues<T>().firstOrNull { it.name == v.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase() } } ?: default

open class JsonValue(val json: JsonObject) {
  override fun equals(other: Any?) = other is JsonValue && other.javaClass == javaClass && other.json == json
  override fun hashCode() = json.hashCode()
  override fun toString() = json.toString()
}

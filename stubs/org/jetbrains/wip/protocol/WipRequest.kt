// Stand-in for the WIP client's protocol request: a method name, its params and how its result is read.
package org.jetbrains.wip.protocol

import com.google.gson.JsonObject

@Suppress("UNCHECKED_CAST")
open class WipRequest<T>(val methodName: String, val params: JsonObject = JsonObject(), val read: (JsonObject) -> T = { Unit as T })

// Stand-in for the WIP client's protocol request: a method name and its params.
package org.jetbrains.wip.protocol

import com.google.gson.JsonObject

open class WipRequest<T>(val methodName: String, val params: JsonObject = JsonObject())

// Stand-in for the script-debugger library's protocol event type (org.jetbrains.jsonProtocol)
package org.jetbrains.jsonProtocol

import com.google.gson.JsonObject

open class EventType<T, R>(val methodName: String, val read: (JsonObject) -> T)

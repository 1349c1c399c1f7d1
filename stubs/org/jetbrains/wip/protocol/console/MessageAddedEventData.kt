// Stand-in for the WIP client's Console.messageAdded event data, over the event's JSON.
package org.jetbrains.wip.protocol.console

import com.google.gson.JsonObject

class MessageAddedEventData(val json: JsonObject) {
  fun message() = ConsoleMessageValue(json.getAsJsonObject("message"))
}

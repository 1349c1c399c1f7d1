/*
 * Turns a Runtime consoleAPICalled event into console tokens. A string first argument acts as a
 * format string whose directives use up later arguments; whatever is left is printed as values. A
 * source link to the first stack frame ends the message.
 */
package com.intellij.javascript.debugger.chrome.wip

import com.intellij.javascript.debugger.console.PrintableEntity
import com.jetbrains.debugger.wip.messagesEquals
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData

/** A console.log/error/group/trace… call, its format string applied to its arguments. */
class WipConsoleAPICalled(private val event: ConsoleAPICalledEventData, private val vm: WipVm)
  : WipConsoleMessage(protocolLevel(event.type()), "console-api") {
  /**
   * Lowercased with underscores removed, so startGroupCollapsed and START_GROUP_COLLAPSED both
   * become startgroupcollapsed.
   */
  private val type = event.type().toString().lowercase().replace("_", "")

  override val group
    get() = when (type) {
      "startgroup" -> Group.START
      "startgroupcollapsed" -> Group.START_COLLAPSED
      "endgroup" -> Group.END
      else -> null
    }

  override fun tokens(): List<PrintableEntity> {
    val args = event.args().orEmpty().toMutableList()
    // With no arguments, only the type name is printed, or console.group for group events.
    val first = args.removeFirstOrNull() ?: return listOf(text(if (group == null) type else "console.group"))
    // Only a string first argument is a format. For example, ("%d items", 3.7) prints "3 items":
    // %d and %i truncate, %c uses up its style argument and prints nothing, %% prints a percent
    // sign, and a directive with no argument left stays as written.
    val formatted = if (first.type() != "string") null else FORMAT.replace(first.text()) { m ->
      when {
        m.value == "%%" -> "%"
        args.isEmpty() -> m.value
        m.value == "%c" -> "".also { args.removeAt(0) }
        m.value == "%d" || m.value == "%i" -> args.removeAt(0).text().toDoubleOrNull()?.toLong()?.toString() ?: "NaN"
        else -> args.removeAt(0).text()
      }
    }
    // With a format, the unused arguments follow it; without one, the first argument is printed as
    // a value too.
    val values = listOfNotNull(formatted?.let(::text)) + (if (formatted == null) listOf(first) + args else args).map { value(vm, it) }
    val frame = event.stackTrace?.callFrames()?.firstOrNull()
    // Values are separated by single spaces, with no leading space.
    return values.flatMap { listOf(text(" "), it) }.drop(1) + location(frame?.url(), frame?.lineNumber() ?: 0)
  }

  /**
   * Stack lines are added only for console.trace and error-level calls.
   */
  override fun trace(): List<PrintableEntity> = if (type == "trace" || level == "error") frames(event.stackTrace?.callFrames()) else emptyList()

  override fun isRepeatedBy(other: com.intellij.javascript.debugger.console.ConsoleMessage) =
    other is WipConsoleAPICalled && messagesEquals(event, other.event)

  private companion object {
    val FORMAT = Regex("%[sdifoOc%]")
  }
}

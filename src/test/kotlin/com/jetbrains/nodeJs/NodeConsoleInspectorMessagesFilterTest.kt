/*
 * Checks how the inspector messages filter treats whole output chunks: the marker prefix is
 * stripped, and the inspector lines go either with it or when the listening line comes alone.
 */
package com.jetbrains.nodeJs

import org.junit.Assert.assertEquals
import org.junit.Test

class NodeConsoleInspectorMessagesFilterTest {
  private val listening = "Debugger listening on ws://127.0.0.1:9229/8b3c\n"
  private val help = "For help, see: https://nodejs.org/en/docs/inspector\n"

  @Test
  fun removesMarkedInspectorLinesAndKeepsTheRest() {
    val filter = NodeConsoleInspectorMessagesFilter()
    assertEquals(listening + help, filter.apply(listening + help))
    assertEquals("\nx = [1, 2]\n", filter.apply("[js-debugger:inspector-messages] $listening$help\nx = [1, 2]\n"))
    assertEquals(help, filter.apply(help))
    assertEquals("out\n", filter.apply("[js-debugger:inspector-messages] out\n"))
    // Unlike the unmarked listening-and-help chunk above, which is kept whole, the listening line
    // on its own yields an empty string.
    assertEquals("", filter.apply(listening))
  }
}

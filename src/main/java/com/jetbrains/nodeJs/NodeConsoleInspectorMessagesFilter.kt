package com.jetbrains.nodeJs

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.SmartList

import java.nio.CharBuffer
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.UnaryOperator

// The 33-character marker put before the inspector's messages, then the messages themselves.
internal val PREFIXES = listOf("[js-debugger:inspector-messages] ", "Debugger listening on", "For help")

/**
 * Removes Node inspector messages ("Debugger listening on ..." and
 * "For help ... https://nodejs.org/en/docs/inspector") from console text.
 *
 * A line whose match starts with "[" gets 33 characters from that position removed,
 * and allows one more of each message to be removed afterwards.
 */
class NodeConsoleInspectorMessagesFilter : UnaryOperator<String?> {

  private val skipInspectorHelpMessages = AtomicInteger(0)
  private val skipDebuggerListeningMessages = AtomicInteger(0)

  override fun apply(text: String?): String? {
    if (text == null) {
      return null
    }

    val charBuffer = CharBuffer.wrap(text)

    val lines = StringUtil.getWordIndicesIn(text, Collections.singleton('\n'))
    val excludeRanges = SmartList<TextRange>()
    for ((i, lineRange) in lines.withIndex()) {
      val line: CharSequence = charBuffer.subSequence(lineRange.startOffset, lineRange.endOffset)
      var startIndexInLine = line.indexOfAny(PREFIXES)
      if (startIndexInLine == -1) {
        continue
      }

      var skipPrefixMatched = false
      if (line[startIndexInLine] == '[') {
        // exclude the 33 characters starting at '[' (offsets are relative to the whole text)
        val range = TextRange.from(lineRange.startOffset + startIndexInLine, 33)
        excludeRanges.add(range)

        startIndexInLine += 33

        skipInspectorHelpMessages.incrementAndGet()
        skipDebuggerListeningMessages.incrementAndGet()
        skipPrefixMatched = true
      }

      when {
        // Counters persist across calls, so a "[" line in one chunk can allow a message arriving
        // in a later chunk to be removed. Without a "[" match, only the first letter is compared,
        // and removal still needs a positive counter.
        prefixMatches(line, startIndexInLine, "Debugger listening on", !skipPrefixMatched)
        && getAndDecrementIfPositive(this.skipDebuggerListeningMessages) > 0
        -> skipToEndOfLine(i, lines, text, excludeRanges, startIndexInLine)

        prefixMatches(line, startIndexInLine, "For help", !skipPrefixMatched)
        && line.contains("https://nodejs.org/en/docs/inspector", false)
        && getAndDecrementIfPositive(this.skipInspectorHelpMessages) > 0
        -> skipToEndOfLine(i, lines, text, excludeRanges, startIndexInLine)
      }
    }

    // The input instance is returned unchanged when nothing matched.
    if (excludeRanges.isEmpty()) {
      return text
    }

    val result = StringBuilder()
    var prevRangeEndOffset = 0
    // The ranges are added in line order, and each line's tail starts where its 33-character range
    // ends, so they are ascending and do not overlap. Copying the gaps between them relies on
    // this.
    for (excludeRange in excludeRanges) {
      result.append(charBuffer.subSequence(prevRangeEndOffset, excludeRange.startOffset))
      prevRangeEndOffset = excludeRange.endOffset
    }
    result.append(charBuffer.subSequence(prevRangeEndOffset, text.length))

    return result.toString()
  }

  private fun prefixMatches(line: CharSequence, startIndex: Int, prefix: String, checkOnlyFirstLetter: Boolean) =
    startIndex < line.length && (if (checkOnlyFirstLetter) line[startIndex] == prefix[0] else line.startsWith(prefix, startIndex))

  private fun skipToEndOfLine(i: Int,
                              lines: MutableList<TextRange>,
                              text: String,
                              excludeRanges: MutableList<TextRange>,
                              startIndexInLine: Int) {
    // The range runs past the line's '\n' (empty lines after it stay). On the last line it runs to
    // the end of the text.
    val endIndex = if (i < lines.size - 1)
      lines[i].endOffset + 1
    else
      text.length
    val range = TextRange.create(lines[i].startOffset + startIndexInLine, endIndex)
    excludeRanges.add(range)
  }

  private fun getAndDecrementIfPositive(value: AtomicInteger): Int {
    // The counter never goes below zero, and the returned value is the one before decrementing.
    return value.getAndUpdate { if (it > 0) it - 1 else it }
  }
}

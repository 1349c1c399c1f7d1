/*
 * Hands out ids for printed tokens so the page can refer back to them. Ids start at 1 and are
 * never reused, even after clear.
 */
package com.intellij.javascript.debugger.console

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PrintableEntityCache {
  private val lastId = AtomicInteger()
  private val printables = ConcurrentHashMap<Int, PrintableEntity>()

  fun cachePrintable(printable: PrintableEntity): Int = lastId.incrementAndGet().also { printables[it] = printable }

  fun findCachedPrintable(id: Int): PrintableEntity? = printables[id]

  fun clear() = printables.clear()
}

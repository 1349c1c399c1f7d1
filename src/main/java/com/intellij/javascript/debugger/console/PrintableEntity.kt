/*
 * Tokens of console output and how each one describes itself to the web page. Subclasses change
 * kind and add keys to jsProps.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType
import javax.swing.Icon
import org.jetbrains.debugger.values.Value

/** A console token; [jsProps] is a fresh map describing it to the page. */
open class PrintableEntity(val text: String, val contentType: ConsoleViewContentType) {
  protected open val kind: String
    get() = "text"

  /**
   * Built anew on each access, so subclasses can add keys without affecting any other caller's
   * map. style comes from getSelectorName for the content type.
   */
  open val jsProps: MutableMap<String, Any>
    get() = mutableMapOf("kind" to kind, "text" to text, "style" to getSelectorName(contentType))
}

open class Node(text: String, contentType: ConsoleViewContentType, open val icon: Icon? = null) : PrintableEntity(text, contentType) {
  fun hasIcon() = icon != null

  protected open val expandable: Boolean
    get() = false

  override val kind get() = "node"

  /**
   * Adds expandable to the base map. kind resolves to the override, so a Node reports node and a
   * DOMNode reports dom.
   */
  override val jsProps get() = super.jsProps.also { it["expandable"] = expandable }
}

class HyperLink(text: String, val hyperlink: HyperlinkInfo?, contentType: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT)
  : PrintableEntity(text, contentType) {
  override val kind get() = "link"
}

/**
 * Carries the debugger value behind a printed result. ConsolePrinterImpl turns it into a TreeRoot
 * only when the value is an ObjectValue.
 */
class ValueEntity(text: String, contentType: ConsoleViewContentType, val value: Value) : PrintableEntity(text, contentType)

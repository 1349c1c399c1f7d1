package com.intellij.javascript.debugger.console

import org.jetbrains.concurrency.Promise

/** Shown as [placeholder] until [promise] gives the real token. */
class DeferredEntity(val placeholder: PrintableEntity, val promise: Promise<out PrintableEntity?>)
  : PrintableEntity(placeholder.text, placeholder.contentType) {
  /**
   * Always returns the placeholder with true, whatever the promise's state.
   */
  fun get(): Pair<PrintableEntity, Boolean> = placeholder to true
}

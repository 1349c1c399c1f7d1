// Stand-in for the host's hyperlink listener that opens links in the browser (here: prints them)
package com.intellij.ui

import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class BrowserHyperlinkListener : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) println("open ${e.url ?: e.description}")
  }

  companion object {
    @JvmField val INSTANCE = BrowserHyperlinkListener()
  }
}

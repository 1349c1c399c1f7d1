// Stands in for the host's look-and-feel change listener and its topic.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

fun interface LafManagerListener {
  fun lookAndFeelChanged(source: Any?)

  companion object {
    @JvmField
    val TOPIC = Topic("look and feel", LafManagerListener::class.java)
  }
}

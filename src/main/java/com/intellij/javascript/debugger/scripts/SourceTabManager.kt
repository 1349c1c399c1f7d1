package com.intellij.javascript.debugger.scripts

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import java.util.concurrent.ConcurrentHashMap

// The Scripts view of a debug process: each loaded script with the sources its source map names (or the script itself).
class SourceTabManager(process: JavaScriptDebugProcess<*>) {
  private val scriptToSources = ConcurrentHashMap<Script, List<Url>>()

  val sources: List<Url>
    get() = scriptToSources.values.flatten().distinct()

  fun addScript(script: Script) {
    // A script without a source map lists its own URL; adding it again replaces its entry.
    scriptToSources[script] = script.sourceMap?.sources ?: listOf(script.url)
  }

  fun removeScript(script: Script) {
    scriptToSources.remove(script)
  }

  fun clear() {
    scriptToSources.clear()
  }
}

package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.engines
import com.intellij.openapi.project.Project
import java.io.File
import java.util.UUID

/** Run configuration that opens [getUri] in a browser, under the debugger for the Debug executor. */
class JavaScriptDebugConfiguration(val project: Project, private var uri: String?) : RunProfile {
  var mappings: List<RemoteUrlMappingBean> = emptyList()
  var isUseFirstLineBreakpoints: Boolean = false
  /** Browser id or name, or engine id; null picks the first debuggable browser. */
  var engineId: String? = null

  fun getUri(): String? = uri
}

class JavaScriptDebugSettingsEditor {
  companion object {
    /** Browsers some engine debugs and whose program is there. */
    @JvmField
    val BROWSER_CONDITION: (WebBrowser) -> Boolean = { browser -> engines.any { it.browserFamily == browser.family } && browser.path?.let { File(it).canExecute() } == true }
  }
}

/**
 * Null when no browser is found or it fails BROWSER_CONDITION.
 */
internal fun browserIdOrNull(configuration: JavaScriptDebugConfiguration): UUID? =
  JavaScriptDebugRunner.findEngineAndBrowser(configuration.engineId).second?.takeIf(JavaScriptDebugSettingsEditor.BROWSER_CONDITION)?.id

package com.intellij.javascript.debugger.console

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

object ConsoleHtmlPanelProvider {
  private const val KEY = "js.debugger.webconsole"

  /** The registry key (default off), overridden by the system property of the same name. */
  val webConsoleAvailable: Boolean
    get() = System.getProperty(KEY)?.toBoolean() ?: Registry.get(KEY).asBoolean()

  /**
   * Returns null whenever webConsoleAvailable is false; otherwise a new panel is made on each
   * call.
   */
  fun createHtmlPanel(project: Project): ConsoleHtmlPanel? = if (webConsoleAvailable) ChromiumConsoleHtmlPanel() else null
}

/*
 * Default filter states: every level except debug is shown, and network messages are shown too.
 */
package com.intellij.javascript.debugger.console

class WebConsoleViewSettings {
  var showErrors = true
  var showWarnings = true
  var showInfo = true
  var showLog = true
  var showDebug = false
  var showNetwork = true
}

/*
 * Builds the filter check boxes from the settings and calls onChange with the form itself on each
 * toggle. The isShow getters read the boxes' current state. The settings object is only read here
 * at construction and never written.
 */
package com.intellij.javascript.debugger.console

import java.awt.FlowLayout
import javax.swing.JCheckBox
import javax.swing.JPanel

/** The level and network filter check boxes above the web console; [onChange] runs on each toggle. */
class WebConsoleFilterForm(settings: WebConsoleViewSettings, onChange: (WebConsoleFilterForm) -> Unit) {
  private val errors = JCheckBox("Errors", settings.showErrors)
  private val warnings = JCheckBox("Warnings", settings.showWarnings)
  private val info = JCheckBox("Info", settings.showInfo)
  private val log = JCheckBox("Log", settings.showLog)
  private val debug = JCheckBox("Debug", settings.showDebug)
  private val network = JCheckBox("Network", settings.showNetwork)

  val component = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    // This list order is the left-to-right order on screen. Every box gets the same listener, so
    // onChange can't tell which box changed and must read the getters.
    for (box in listOf(errors, warnings, info, log, debug, network)) {
      add(box)
      box.addActionListener { onChange(this@WebConsoleFilterForm) }
    }
  }

  val isShowErrors get() = errors.isSelected
  val isShowWarnings get() = warnings.isSelected
  val isShowInfo get() = info.isSelected
  val isShowLog get() = log.isSelected
  val isShowDebug get() = debug.isSelected
  val isShowNetwork get() = network.isSelected
}

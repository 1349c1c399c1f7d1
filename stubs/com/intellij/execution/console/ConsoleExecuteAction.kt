// Stands in for the host's console execute action, its handler and the console history.
package com.intellij.execution.console

import com.intellij.openapi.util.Condition
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke

abstract class BaseConsoleExecuteActionHandler(val preserveMarkup: Boolean) {
  open fun runExecuteAction(console: LanguageConsoleView) {
    val document = console.consoleEditor.document
    val text = document.text
    document.setText("")
    ConsoleHistoryController.getController(console)?.addToHistory(text)
    execute(text, console)
  }

  protected abstract fun execute(text: String, console: LanguageConsoleView)
}

open class ConsoleExecuteAction(
  protected val consoleView: LanguageConsoleView,
  protected val executeActionHandler: BaseConsoleExecuteActionHandler,
  private val enabledCondition: Condition<LanguageConsoleView>,
) {
  fun getShortcutSet(): KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK)

  fun registerCustomShortcutSet(shortcut: KeyStroke, component: JComponent) {
    component.getInputMap(JComponent.WHEN_FOCUSED).put(shortcut, "console.execute")
    component.actionMap.put("console.execute", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent?) = execute()
    })
  }

  open fun isEnabled(): Boolean = consoleView.isEditable && enabledCondition.value(consoleView)

  open fun execute() {
    if (isEnabled()) executeActionHandler.runExecuteAction(consoleView)
  }
}

class ConsoleHistoryController(val rootType: ConsoleRootType, val persistenceId: String?, val console: LanguageConsoleView) {
  val history = mutableListOf<String>()

  /**
   * Only records this controller for getController; the host's install also binds history
   * navigation keys and loads saved history.
   */
  fun install() {
    controllers[console] = this
  }

  fun addToHistory(text: String) {
    if (text.isNotBlank()) history.add(text)
  }

  companion object {
    private val controllers = java.util.WeakHashMap<LanguageConsoleView, ConsoleHistoryController>()

    @JvmStatic
    fun getController(console: LanguageConsoleView): ConsoleHistoryController? = controllers[console]
  }
}

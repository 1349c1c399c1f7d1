// Stand-in for the host's action
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();
  private ShortcutSet shortcutSet = new ShortcutSet() {};

  protected AnAction() {}

  protected AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() { return templatePresentation; }
  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
  public void update(AnActionEvent e) {}
  public abstract void actionPerformed(AnActionEvent e);
  public final ShortcutSet getShortcutSet() { return shortcutSet; }
  /**
   * The component is ignored; IntelliJ also binds the shortcut to it.
   */
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) { this.shortcutSet = shortcutSet; }
}

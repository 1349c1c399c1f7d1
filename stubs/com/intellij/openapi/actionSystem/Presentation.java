// Stand-in for the host's presentation of an action: text, description, icon, state
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public class Presentation {
  private String text, description;
  private Icon icon;
  private boolean enabled = true;

  public String getText() { return text; }
  /**
   * Stores text as given; IntelliJ strips a mnemonic marker such as '_'.
   */
  public void setText(String text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
}

// Stand-in for the host platform's icon set: blank 16x16 icons.
package com.intellij.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
  private static Icon icon() { return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)); }

  public static final class Debugger {
    public static final Icon PromptInput = icon();
  }
}

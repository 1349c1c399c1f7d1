// Stands in for the host's editor: a document and its component.
package com.intellij.openapi.editor;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Editor {
  private final Document document;
  private final JComponent component = new JPanel();
  public Editor(Document document) { this.document = document; }
  public Document getDocument() { return document; }
  public JComponent getComponent() { return component; }
}

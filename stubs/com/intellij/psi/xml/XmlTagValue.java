// Stand-in for the host platform's tag content: the text between the start and end tags.
package com.intellij.psi.xml;

public interface XmlTagValue {
  String getText();
}

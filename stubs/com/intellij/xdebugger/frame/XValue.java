// Stand-in for the host debugger's value and the node that presents it
package com.intellij.xdebugger.frame;

public abstract class XValue {
  public interface XValueNode {
    void setPresentation(String type, String value, boolean hasChildren);
  }

  public abstract void computePresentation(XValueNode node);

  public void computeChildren(XCompositeNode node) {
    node.addChildren(new XValueChildrenList(), true);
  }
}

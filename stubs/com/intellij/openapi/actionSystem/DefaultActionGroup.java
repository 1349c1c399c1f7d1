// Stand-in for the host's group of actions (relative anchors are not kept: the action goes first or last)
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup {
  private final List<AnAction> children = new CopyOnWriteArrayList<>();

  public void add(AnAction action) { addAction(action, Constraints.LAST); }
  public void add(AnAction action, Constraints constraints) { addAction(action, constraints); }
  public void addAll(List<? extends AnAction> actions) { for (AnAction a : actions) add(a); }
  public void addAction(AnAction action, Constraints constraints) { if (action != null) children.add(constraints.myAnchor == Anchor.FIRST ? 0 : children.size(), action); }
  public AnAction[] getChildren() { return children.toArray(new AnAction[0]); }
}

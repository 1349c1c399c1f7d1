// Stand-in for the host's ordered group of actions
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup {
  private final List<AnAction> children = new CopyOnWriteArrayList<>();

  public void add(AnAction action) { addAction(action, Constraints.LAST); }
  public void add(AnAction action, Constraints constraints) { addAction(action, constraints); }
  public void addAll(List<? extends AnAction> actions) { for (AnAction a : actions) add(a); }

  public void addAction(AnAction action, Constraints constraints) {
    if (action == null) return;
    int index = children.size();
    if (constraints.myAnchor == Anchor.FIRST) index = 0;
    for (int i = 0; i < children.size(); i++) {
      if (constraints.myRelativeToActionId != null && constraints.myRelativeToActionId.equals(ActionManager.getInstance().getId(children.get(i)))) {
        index = constraints.myAnchor == Anchor.BEFORE ? i : i + 1;
      }
    }
    children.add(index, action);
  }

  public AnAction[] getChildren() { return children.toArray(new AnAction[0]); }
}

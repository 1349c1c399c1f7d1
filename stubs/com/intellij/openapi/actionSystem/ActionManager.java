// Stand-in for the host's registry of actions by id
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Silently replaces a taken id; IntelliJ reports an error.
 */
public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

  public static ActionManager getInstance() { return INSTANCE; }
  public AnAction getAction(String id) { return actions.get(id); }
  public void registerAction(String id, AnAction action) { actions.put(id, action); }
}

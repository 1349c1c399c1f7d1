// Stand-in for the host debugger's process factory, called when a session starts
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;

public abstract class XDebugProcessStarter {
  public abstract XDebugProcess start(XDebugSession session) throws ExecutionException;
}

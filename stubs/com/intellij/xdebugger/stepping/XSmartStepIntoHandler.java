// Stand-in for the host debugger's smart step into handler: the variants of a line, then the step
package com.intellij.xdebugger.stepping;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XSuspendContext;
import java.util.List;

public abstract class XSmartStepIntoHandler<V extends XSmartStepIntoVariant> {
  public abstract List<V> computeSmartStepVariants(XSourcePosition position);

  public abstract void startStepInto(V variant, XSuspendContext context);
}

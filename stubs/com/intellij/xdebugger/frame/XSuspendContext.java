// Stand-in for the host debugger's suspend context: the stacks shown while paused
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
}

// Stand-in for the host debugger's expression editors provider
package com.intellij.xdebugger.evaluation;

public abstract class XDebuggerEditorsProvider {
}

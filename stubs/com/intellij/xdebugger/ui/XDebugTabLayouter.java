// Stand-in for the host debugger's debug tab layout
package com.intellij.xdebugger.ui;

public class XDebugTabLayouter {
}

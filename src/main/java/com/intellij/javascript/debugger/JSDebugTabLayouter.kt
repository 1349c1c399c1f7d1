/*
 * A tab layouter that holds its debug process and changes no layout.
 */
package com.intellij.javascript.debugger

import com.intellij.xdebugger.ui.XDebugTabLayouter

class JSDebugTabLayouter(val process: JavaScriptDebugProcess<*>) : XDebugTabLayouter()

/*
 * A debugger editors provider with no members of its own.
 */
package com.intellij.javascript.debugger

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

class JSDebuggerEditorsProvider : XDebuggerEditorsProvider()

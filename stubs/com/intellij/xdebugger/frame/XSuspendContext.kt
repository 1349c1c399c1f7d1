// Stands in for the host platform's debugger suspend context.
package com.intellij.xdebugger.frame

abstract class XSuspendContext

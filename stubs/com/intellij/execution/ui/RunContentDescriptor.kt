// Stands in for the host's run tab content (minimal; the console stubs replace it)
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler

open class RunContentDescriptor(val executionConsole: ExecutionConsole?, val processHandler: ProcessHandler?, val displayName: String)

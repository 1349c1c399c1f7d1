// Stands in for the script-debugger library's source position.
package org.jetbrains.debugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition

class SourceInfo(override val file: VirtualFile, override val line: Int, val column: Int = -1, val offset: Int = -1) : XSourcePosition

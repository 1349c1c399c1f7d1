// Stands in for the host platform's debugger source position.
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  val file: VirtualFile
  val line: Int
}

// Stand-in for the Node.js plug-in's debug process: a script that node runs under the debugger, each child it forks attached as a child VM.
package com.intellij.javascript.nodejs.debug

import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import org.jetbrains.wip.WipRemoteVmConnection

class NodeDebugProcess(session: XDebugSession, finder: DebuggableFileFinder, file: String) : ChromeDebugProcess(session, finder, ChromeLocalVmConnection()) {
  init {
    (connection as ChromeLocalVmConnection).openNode(file) { url ->
      val child = WipRemoteVmConnection(true)
      initChildConnection(child)
      child.executeOnStart { addChildVm(it, child) }
      child.open(url)
    }
  }
}

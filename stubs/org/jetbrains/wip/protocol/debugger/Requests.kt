// Stand-in for the WIP client's Debugger domain requests (org.jetbrains.wip.protocol.debugger)
package org.jetbrains.wip.protocol.debugger

import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.jsonParams

class ScriptPosition(val lineNumber: Int, val columnNumber: Int)

class SetAsyncCallStackDepth(maxDepth: Int) : WipRequest<Unit>("Debugger.setAsyncCallStackDepth", jsonParams("maxDepth" to maxDepth))

class SetBlackboxPatterns(patterns: List<String>) : WipRequest<Unit>("Debugger.setBlackboxPatterns", jsonParams("patterns" to patterns))

class SetBlackboxedRanges(scriptId: CharSequence, positions: List<ScriptPosition>) :
  WipRequest<Unit>("Debugger.setBlackboxedRanges", jsonParams("scriptId" to scriptId.toString(), "positions" to positions))

class SetSkipAllPauses(skip: Boolean) : WipRequest<Unit>("Debugger.setSkipAllPauses", jsonParams("skip" to skip))

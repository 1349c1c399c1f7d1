/*
 * Frame views are built lazily, once per stack, one for each VM call frame, so script and source
 * lookups run on first access only. Only the top frame can take the script passed in; every other
 * frame asks the VM's script manager and the view support. Each frame view creates evaluators over
 * its own call frame's context.
 */
package com.intellij.javascript.debugger

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext

/** The frames of one VM pause, each at its source position; [topFrameSourceInfo] overrides the top one's. */
class ExecutionStackView(
  val suspendContext: SuspendContext<*>,
  private val viewSupport: JavaScriptDebuggerViewSupport,
  private val topFrameScript: Script?,
  private val topFrameSourceInfo: SourceInfo?,
  displayName: String,
  val isActive: Boolean = true,
) : XExecutionStack(displayName) {
  private val frames by lazy {
    suspendContext.frames.mapIndexed { i, frame ->
      val script = (if (i == 0) topFrameScript else null) ?: suspendContext.vm.scriptManager.getScript(frame)
      FrameView(frame, (if (i == 0) topFrameSourceInfo else null) ?: viewSupport.getSourceInfo(script, frame))
    }
  }

  override fun getTopFrame(): XStackFrame? = frames.firstOrNull()

  /**
   * All remaining frames are delivered in one call marked as last; an index past the end delivers
   * an empty list.
   */
  override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) =
    container.addStackFrames(frames.drop(firstFrameIndex), true)

  inner class FrameView(val callFrame: CallFrame, private val sourceInfo: SourceInfo?) : XStackFrame() {
    val stack get() = this@ExecutionStackView

    override fun getSourcePosition() = sourceInfo

    override fun getEvaluator() = viewSupport.createEvaluator(callFrame.evaluateContext)

    override fun getEqualityObject(): Any? = callFrame.equalityObject

    // The source-mapped function name is preferred, then the VM's name, then an empty string.
    override fun toString() = sourceInfo?.functionName ?: callFrame.functionName ?: ""
  }
}

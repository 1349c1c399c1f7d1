/*
 * Turns the debugger's call frames, expression results and remote values into what the IDE's
 * debugger views show. Frame positions are resolved by the process's source lookup. The evaluator
 * runs an expression in an evaluate context and wraps the result with createValue. createValue
 * builds tree nodes whose children are loaded from object properties, one page at a time.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value

/** How a process's frames and values are shown: source positions of frames, evaluators and values. */
open class JavaScriptDebuggerViewSupport(val process: JavaScriptDebugProcess<*>) {
  /**
   * With no script there is no source info; otherwise the process resolves the frame's function
   * name, line and column.
   */
  open fun getSourceInfo(script: Script?, frame: CallFrame): SourceInfo? =
    script?.let { process.getSourceInfo(frame.functionName, it, frame.line, frame.column) }

  open fun createEvaluator(context: EvaluateContext): XDebuggerEvaluator = object : XDebuggerEvaluator() {
    override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
      // A result with wasThrown set is reported as an error showing the thrown value's text; a
      // failed promise reports the exception's message, else its string form.
      context.evaluate(expression)
        .onSuccess { if (it.wasThrown) callback.errorOccurred(it.value.valueString ?: it.value.toString()) else callback.evaluated(createValue(it.value)) }
        .onError { callback.errorOccurred(it.message ?: it.toString()) }
    }
  }

  open fun createValue(value: Value): XValue = object : XValue() {
    // Number of properties already added to the node; each computeChildren call continues from
    // here, so repeated expansion pages through the list.
    private var shown = 0

    override fun computePresentation(node: XValueNode) =
      node.setPresentation(value.type?.name?.lowercase(), value.valueString ?: value.toString(), value is ObjectValue)

    override fun computeChildren(node: XCompositeNode) {
      val objectValue = value as? ObjectValue ?: return super.computeChildren(node)
      objectValue.getProperties().onSuccess { properties ->
        val batch = properties.drop(shown).take(XCompositeNode.MAX_CHILDREN_TO_SHOW)
        shown += batch.size
        // Getters and setters are listed only when this setting is on, so one property can add up
        // to three children (value, get, set).
        val accessors = JavaScriptDebuggerSettings.getInstance().showGetterAndSetterFunctions
        node.addChildren(XValueChildrenList().apply {
          batch.forEach { p ->
            p.value?.let { add(p.name, createValue(it)) }
            if (accessors) {
              p.getter?.let { add("get ${p.name}", createValue(it)) }
              p.setter?.let { add("set ${p.name}", createValue(it)) }
            }
          }
        }, shown == properties.size)
        // While properties remain, the view is told how many are left so it can offer to load
        // more; the last flag passed above is true only once all are shown.
        if (shown < properties.size) node.tooManyChildren(properties.size - shown)
      }
    }
  }
}

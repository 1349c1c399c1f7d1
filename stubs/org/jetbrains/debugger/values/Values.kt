// Stand-in for the script-debugger library's value kinds (org.jetbrains.debugger.values)
package org.jetbrains.debugger.values

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Variable

enum class ValueType { OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NODE, UNDEFINED, NULL, SYMBOL, BIGINT }

interface ObjectValue : Value {
  val className: String?
  fun getProperties(): Promise<List<Variable>>
}

interface FunctionValue : ObjectValue {
  fun resolve(): Promise<FunctionValue>
}

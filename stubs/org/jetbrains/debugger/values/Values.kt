// Stand-in for the script-debugger library's value kinds (org.jetbrains.debugger.values)
package org.jetbrains.debugger.values

interface FunctionValue

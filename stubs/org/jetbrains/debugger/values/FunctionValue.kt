// Stands in for the script-debugger library's function value.
package org.jetbrains.debugger.values

interface FunctionValue

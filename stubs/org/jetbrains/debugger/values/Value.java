// Stand-in for the script-debugger library's value (Java, so both getter and property forms work)
package org.jetbrains.debugger.values;

public interface Value {
  ValueType getType();
  String getValueString();
}

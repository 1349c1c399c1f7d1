// Stand-in for the script-debugger library's call frame (Java, so both getter and property forms work)
package org.jetbrains.debugger;

import java.util.List;
import org.jetbrains.debugger.values.Value;

public interface CallFrame {
  int getLine();
  int getColumn();
  String getFunctionName();
  EvaluateContext getEvaluateContext();
  Value getReturnValue();
  Object getEqualityObject();
  List<Scope> getVariableScopes();
}

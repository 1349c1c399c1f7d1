package com.intellij.javascript.debugger;

import org.jetbrains.debugger.Vm;

/** A suspend context that tells the VM stepping commands go to. */
public interface SuspendContextView {
  /**
   * Kotlin code reads this as the activeVm property, as in XSuspendContext.vm.
   */
  Vm getActiveVm();
}

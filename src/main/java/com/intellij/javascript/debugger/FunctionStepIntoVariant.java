package com.intellij.javascript.debugger;

import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant;
import org.jetbrains.debugger.values.FunctionValue;

public class FunctionStepIntoVariant extends XSmartStepIntoVariant {
  private final PsiElement element;
  private final PsiElement methodExpression;
  private volatile FunctionValue runtimeMethodInfo;

  public FunctionStepIntoVariant(PsiElement element, PsiElement methodExpression) {
    this.element = element;
    this.methodExpression = methodExpression;
  }

  public PsiElement getElement() {
    return element;
  }

  public PsiElement getMethodExpression() {
    return methodExpression;
  }

  public FunctionValue getRuntimeMethodInfo() {
    return runtimeMethodInfo;
  }

  public void setRuntimeMethodInfo(FunctionValue runtimeMethodInfo) {
    this.runtimeMethodInfo = runtimeMethodInfo;
  }

  @Override
  public String getText() {
    return (methodExpression == null ? element : methodExpression).getText();
  }
}

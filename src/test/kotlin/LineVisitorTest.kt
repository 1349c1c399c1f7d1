/*
 * Tests PSI line visiting and smart-step-into on small in-memory scripts. The project and the
 * session are proxies: every call on the project returns null, and every call on the session
 * returns that project.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XSuspendContext
import java.lang.reflect.Proxy
import org.jetbrains.debugger.PsiVisitors
import org.jetbrains.debugger.SourceInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class LineVisitorTest {
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

  @Test
  fun firstVariableColumnOnLine() {
    val file = LightVirtualFile("a.js", "var x = 1;\nf(x); for (var i = 0, j; i < 2; i++) {}\n")
    val columns = ArrayList<Int>()
    PsiVisitors.visit(SourceInfo(file, 1, -1, -1), project, null, object : LineVisitor() {
      override fun visitJSVariable(node: JSVariable) {
        columns.add(createSourcePosition(node).column)
        isStopped = true
      }
    })
    assertEquals(listOf(15), columns)
  }

  @Test
  fun smartStepVariantsFromColumn() {
    val file = LightVirtualFile("b.js", "function add(a, b) { return a + b }\nfunction run(x) {\n  log(x); return add(x, Math.max(1, x))\n}\n")
    val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XDebugSession::class.java)) { _, _, _ -> project } as XDebugSession
    val handler = object : JavaScriptSmartStepIntoHandler(session) {
      override fun startStepInto(variant: FunctionStepIntoVariant, context: XSuspendContext?) {}
    }
    // Column 10 of the third line is where "return" starts, so log(x) before it is not offered,
    // while add and Math.max are.
    val variants = handler.computeSmartStepVariants(SourceInfo(file, 2, 10, -1))
    assertEquals(listOf("add", "Math.max"), variants.map { it.text })
    assertEquals("function add(a, b) { return a + b }", variants[0].element.text)
  }
}

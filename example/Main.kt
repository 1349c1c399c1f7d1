package example

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.nodejs.debug.NodeDebugProcess
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import java.io.File
import java.nio.file.Path

/** The host's part: a project of the directory args[0] (the plug-in's descriptor fills the registry and extension points), commands on standard input. */
fun main(args: Array<String>) {
  val project = ProjectImpl(Path.of(args.firstOrNull() ?: "."))
  val manager = XDebuggerManager.getInstance(project)
  fun file(name: String) = LocalFileSystem.getInstance().findFileByPath(File(project.basePath, name).absolutePath) ?: error("no file $name")
  fun session(): XDebugSessionImpl = manager.currentSession as? XDebugSessionImpl ?: error("no debug session")
  fun watch(session: XDebugSession) = session.addSessionListener(object : XDebugSessionListener {
    override fun sessionPaused() {
      val position = session.currentPosition ?: return
      println("paused at ${position.file.name}:${position.line + 1} (${session.currentStackFrame})")
      (session.debugProcess as JavaScriptDebugProcess<*>).returnValueManager.returnValue?.let { println("returned ${it.valueString}") }
    }
    override fun sessionStopped() = println("stopped")
  })
  for (line in generateSequence(::readLine)) {
    val command = line.trim().substringBefore(' ')
    val arg = line.trim().substringAfter(' ', "")
    val (name, number) = arg.split(' ').let { it[0] to it.getOrNull(1)?.toIntOrNull() }
    try {
      when (command) {
        "break" -> manager.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), file(name), number!! - 1, null)
        "debug" -> {
          val configuration = JavaScriptDebugConfiguration(project, if (File(project.basePath, arg).exists()) "file://${File(project.basePath, arg).absolutePath}" else arg)
          val runner = ExtensionPointName<AsyncProgramRunner<*>>("com.intellij.programRunner").extensionList.first { it.canRun(Executor.DEBUG.id, configuration) }
          runner.execute(ExecutionEnvironment(Executor.DEBUG, configuration, project), object : RunProfileState {}).blockingGet(60_000)
          watch(session())
        }
        "node" -> watch(manager.startSessionAndShowTab(arg, null, object : XDebugProcessStarter() {
          override fun start(session: XDebugSession): XDebugProcess =
            NodeDebugProcess(session, DebuggableFileFinderImpl(project, Urls.newLocalFileUrl(project.basePath)), file(arg).path)
        }))
        "over" -> session().stepOver(false)
        "into" -> session().stepInto()
        "out" -> session().stepOut()
        "force" -> session().forceStepInto()
        "smart" -> session().let { s ->
          @Suppress("UNCHECKED_CAST") val handler = s.debugProcess.smartStepIntoHandler as XSmartStepIntoHandler<XSmartStepIntoVariant>
          s.smartStepInto(handler, handler.computeSmartStepVariants(s.currentPosition!!)[name.toInt() - 1])
        }
        "runto" -> session().runToPosition(XDebuggerUtil.getInstance().createPosition(file(name), number!! - 1)!!, false)
        "resume" -> session().resume()
        "pause" -> session().pause()
        "eval" -> session().debugProcess.evaluator!!.evaluate(arg, object : XDebuggerEvaluator.XEvaluationCallback {
          override fun evaluated(result: XValue) = result.computePresentation { _, value, _ -> println("$arg = $value") }
          override fun errorOccurred(errorMessage: String) = println("error: $errorMessage")
        }, session().currentPosition)
        "stop" -> session().stop()
        "quit" -> break
        "" -> {}
        else -> println("error: unknown command $command")
      }
    }
    catch (e: Exception) {
      println("error: ${e.message ?: e}")
    }
  }
  manager.debugSessions.forEach { it.stop() }
  while (manager.debugSessions.isNotEmpty()) Thread.sleep(100)
  System.exit(0)
}

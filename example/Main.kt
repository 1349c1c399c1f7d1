package example

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.FileUrlMapper
import com.intellij.javascript.debugger.DebuggableFileFinderImpl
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
import com.intellij.xdebugger.frame.XValuePlace
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import java.io.File
import java.nio.file.Path

/** The host's part: loads the plug-in, makes a project of args[0] and drives debug sessions from commands on standard input. */
fun main(args: Array<String>) {
  PluginDescriptorLoader.load()
  val project = ProjectImpl(Path.of(args.firstOrNull() ?: "."))
  val manager = XDebuggerManager.getInstance(project)
  fun file(name: String) = LocalFileSystem.getInstance().findFileByPath(File(project.basePath, name).absolutePath) ?: error("no file $name")
  fun session(): XDebugSession = manager.currentSession ?: error("no debug session")
  fun watch(session: XDebugSession) = session.addSessionListener(object : XDebugSessionListener {
    override fun sessionPaused() {
      val position = session.currentPosition ?: return
      println("paused at ${position.file.name}:${position.line + 1} (${session.currentStackFrame?.toString().orEmpty()})")
    }
    override fun sessionStopped() = println("session stopped")
  })
  for (line in generateSequence(::readLine)) {
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    val arg = words.getOrElse(1) { "" }
    try {
      when (words[0]) {
        "break" -> arg.split(' ').let { manager.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType::class.java.getDeclaredConstructor().newInstance(), file(it[0]).url, it[1].toInt() - 1, null) }
        "debug" -> {
          val uri = if (File(project.basePath, arg).exists()) file(arg).url else arg
          val configuration = JavaScriptDebugConfiguration(project, uri)
          val executor = DefaultDebugExecutor.getDebugExecutorInstance()
          val runner = PluginDescriptorLoader.getExtensions("com.intellij.programRunner").filterIsInstance<ProgramRunner<*>>().first { it.canRun(executor.id, configuration) }
          runner.execute(ExecutionEnvironment(executor, runner, configuration, project))
          Thread.sleep(500)
          watch(session())
        }
        "node" -> watch(manager.startSession(null, object : XDebugProcessStarter() {
          override fun start(session: XDebugSession): XDebugProcess =
            ChromeDebugProcess(session, DebuggableFileFinderImpl(project, Urls.newLocalFileUrl(project.basePath)), ChromeLocalVmConnection().also { it.openNode(file(arg).path) })
        }))
        "over" -> session().stepOver(false)
        "into" -> session().stepInto()
        "out" -> session().stepOut()
        "force" -> session().forceStepInto()
        "smart" -> session().let { s ->
          val handler = s.debugProcess.smartStepIntoHandler!!
          s.smartStepInto(handler, handler.computeSmartStepVariants(s.currentPosition!!)[arg.toInt() - 1])
        }
        "runto" -> arg.split(' ').let { session().runToPosition(XDebuggerUtil.getInstance().createPosition(file(it[0]), it[1].toInt() - 1)!!, false) }
        "resume" -> session().resume()
        "pause" -> session().pause()
        "eval" -> session().debugProcess.evaluator!!.evaluate(arg, object : XDebuggerEvaluator.XEvaluationCallback {
          override fun evaluated(result: XValue) = println("$arg = $result")
          override fun errorOccurred(errorMessage: String) = println("error: $errorMessage")
        }, session().currentPosition)
        "stop" -> session().stop()
        "quit" -> break
        "" -> {}
        else -> println("error: unknown command ${words[0]}")
      }
    }
    catch (e: Exception) {
      println("error: ${e.message ?: e}")
    }
  }
  manager.debugSessions.forEach { it.stop() }
}

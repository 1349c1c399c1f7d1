/*
 * Runs a line-driven debugger console over an IntelliJ project and its debugger manager. Each
 * input line is split into a command word and its arguments and dispatched by a single when. Local
 * helpers resolve files against the project base, fetch the current session, and build updated
 * action events for the commands. Any exception thrown by a command is printed, and the loop goes
 * on to the next line. When the loop ends, at "quit" or at the end of input, every session is
 * stopped and the process waits until none is left before it exits.
 */
package example

import com.intellij.execution.Executor
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.javascript.nodejs.debug.NodeDebugProcess
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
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
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import java.io.File
import java.nio.file.Path

/** The host's part: a project of the directory args[0] (the plug-in's descriptor fills the registry and extension points), commands on standard input. */
fun main(args: Array<String>) {
  // The project root falls back to the working directory "." when no argument is given.
  val project = ProjectImpl(Path.of(args.firstOrNull() ?: "."))
  // This one manager serves every command: it holds the breakpoints, the current session and the
  // list of all sessions.
  val manager = XDebuggerManager.getInstance(project)
  // Names are resolved relative to the project base path, and an unknown name throws through
  // error, so the loop prints "error: no file <name>".
  fun file(name: String) = LocalFileSystem.getInstance().findFileByPath(File(project.basePath, name).absolutePath) ?: error("no file $name")
  // The commands that act on a session need the implementation class; with no current session this
  // throws, and the loop reports it as an error.
  fun session(): XDebugSessionImpl = manager.currentSession as? XDebugSessionImpl ?: error("no debug session")
  // The presentation starts from the action's template text, and update then runs so that text and
  // toggle state reflect the current session before the "actions" and "toggle" commands read them.
  fun event(action: AnAction) = AnActionEvent(project, Presentation().apply { text = action.templatePresentation.text }).also(action::update)
  fun start(executor: Executor, arg: String) {
    val configuration = JavaScriptDebugConfiguration(project, if (File(project.basePath, arg).exists()) "file://${File(project.basePath, arg).absolutePath}" else arg)
    // The first runner registered under the programRunner extension point that accepts both the
    // executor id and the configuration is used; if none accepts them, first throws and the
    // command fails.
    val runner = ExtensionPointName<AsyncProgramRunner<*>>("com.intellij.programRunner").extensionList.first { it.canRun(executor.id, configuration) }
    // Waits at most 60 000 ms for the run to start.
    runner.execute(ExecutionEnvironment(executor, configuration, project), object : RunProfileState {}).blockingGet(60_000)
  }
  // The listener prints each pause and each stop; for a JavaScript process it also prints the
  // return value kept by its return value manager.
  fun watch(session: XDebugSession) = session.addSessionListener(object : XDebugSessionListener {
    override fun sessionPaused() {
      // A pause without a source position prints nothing.
      val position = session.currentPosition ?: return
      println("paused at ${position.file.name}:${position.line + 1} (${session.currentStackFrame})")
      (session.debugProcess as JavaScriptDebugProcess<*>).returnValueManager.returnValue?.let { println("returned ${it.valueString}") }
    }
    // The stop message is printed once the session ends, whether it was stopped by a command or
    // ended on its own.
    override fun sessionStopped() = println("stopped")
  })
  // readLine returns null at the end of input, which ends the sequence just as "quit" does.
  for (line in generateSequence(::readLine)) {
    // For "break app.js 12 if x > 1", command is "break" and arg is "app.js 12 if x > 1", which
    // gives name "app.js" and number 12.
    val command = line.trim().substringBefore(' ')
    val arg = line.trim().substringAfter(' ', "")
    // number is null when the second word is missing or not an integer; the commands that need it
    // fail at !!, and the catch below prints that failure.
    val (name, number) = arg.split(' ').let { it[0] to it.getOrNull(1)?.toIntOrNull() }
    // Because each line is wrapped separately, a failing command ends only that line and never the
    // loop.
    try {
      when (command) {
        "break" -> manager.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), file(name), number!! - 1, null).run {
          if (" if " in arg) setCondition(arg.substringAfter(" if "))
          // The log expression is likewise everything after " log ".
          if (" log " in arg) setLogExpression(arg.substringAfter(" log "))
        }
        "unbreak" -> manager.breakpointManager.allBreakpoints.filter { it.sourcePosition?.let { p -> p.file == file(name) && p.line == number!! - 1 } == true }
          .forEach(manager.breakpointManager::removeBreakpoint)
        "debug" -> start(Executor.DEBUG, arg).also { watch(session()) }
        "run" -> start(Executor.RUN, arg)
        "node" -> watch(manager.startSessionAndShowTab(arg, null, object : XDebugProcessStarter() {
          // The session manager calls this to create the Node process; its file finder is rooted
          // at the project's local base URL, and the script is arg resolved through file.
          override fun start(session: XDebugSession): XDebugProcess =
            NodeDebugProcess(session, DebuggableFileFinderImpl(project, Urls.newLocalFileUrl(project.basePath)), file(arg).path)
        }))
        "over" -> session().stepOver(false)
        "into" -> session().stepInto()
        "out" -> session().stepOut()
        "force" -> session().forceStepInto()
        "smart" -> session().let { s ->
          @Suppress("UNCHECKED_CAST") val handler = s.debugProcess.smartStepIntoHandler as XSmartStepIntoHandler<XSmartStepIntoVariant>
          // This needs a paused session with a position; otherwise !! throws and the line is
          // reported as an error.
          val variants = handler.computeSmartStepVariants(s.currentPosition!!)
          // With no argument, the variants are listed from 1; "smart 2" steps into variants[1].
          if (name.isEmpty()) variants.forEachIndexed { i, v -> println("${i + 1}. ${v.text}") } else s.smartStepInto(handler, variants[name.toInt() - 1])
        }
        "runto" -> session().runToPosition(XDebuggerUtil.getInstance().createPosition(file(name), number!! - 1)!!, false)
        "resume" -> session().resume()
        "pause" -> session().pause()
        "eval" -> session().debugProcess.evaluator!!.evaluate(arg, object : XDebuggerEvaluator.XEvaluationCallback {
          // The presentation is computed asynchronously, so the result line may be printed after
          // later output.
          override fun evaluated(result: XValue) = result.computePresentation { _, value, _ -> println("$arg = $value") }
          // Evaluation failures are printed in the same "error:" form as command failures.
          override fun errorOccurred(errorMessage: String) = println("error: $errorMessage")
        }, session().currentPosition)
        "stop" -> session().stop()
        "actions" -> session().actionGroups.flatMap { it.children.asList() }.forEach { a ->
          println(event(a).let { e -> e.presentation.text + if (a is ToggleAction) if (a.isSelected(e)) ": on" else ": off" else "" })
        }
        "toggle" -> session().actionGroups.flatMap { it.children.filterIsInstance<ToggleAction>() }.map { it to event(it) }
          .firstOrNull { it.second.presentation.text == arg }?.let { (a, e) -> a.actionPerformed(e) } ?: println("error: no toggle action $arg")
        "mute", "unmute" -> session().setBreakpointsMuted(command == "mute")
        "console" -> (session().consoleView as LanguageConsoleView).consoleEditor.run {
          // The typed text replaces the console editor's contents, and the action registered as
          // "console.execute" on the editor component then runs it.
          document.setText(arg)
          component.actionMap["console.execute"].actionPerformed(null)
        }
        "frames" -> session().suspendContext?.executionStacks?.forEach { stack ->
          println(stack.displayName)
          // Frames are requested from index 0, and each is printed with a 1-based file:line, or
          // "null" when the frame has no source position.
          stack.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
            override fun addStackFrames(frames: List<XStackFrame>, last: Boolean) =
              frames.forEach { println("  $it ${it.sourcePosition?.let { p -> "${p.file.name}:${p.line + 1}" }}") }
            // A failure to compute one stack's frames is printed, and the next stack is still
            // listed.
            override fun errorOccurred(errorMessage: String) = println("error: $errorMessage")
          })
        }
        "filter" -> {
          // The filter is added to the global debugger settings, so it applies to sessions started
          // later.
          JavaScriptDebuggerSettings.getInstance().steppingFilters.add(JavaScriptDebuggerSettings.SteppingFilter(arg))
          // Every running JavaScript process is also told about the change, so stepping in
          // sessions that already exist follows the new filter; other process types are skipped.
          manager.debugSessions.forEach { (it.debugProcess as? JavaScriptDebugProcess<*>)?.stepFiltersUpdated() }
        }
        "map" -> session().let { s ->
          val configuration = s.runProfile as JavaScriptDebugConfiguration
          // "map <url> <path>" maps the URL to the local file at the path, resolved against the
          // project; the new mapping is appended to the configuration and then pushed to the
          // running process.
          configuration.mappings += RemoteUrlMappingBean(file(arg.substringAfter(' ')).path, name)
          (s.debugProcess as JavaScriptDebugProcess<*>).updateRemoteUrlMappings(configuration.mappings)
        }
        "quit" -> break
        "" -> {}
        else -> println("error: unknown command $command")
      }
    }
    catch (e: Exception) {
      // When an exception has no message, its own string form is printed instead.
      println("error: ${e.message ?: e}")
    }
  }
  // Sessions are stopped asynchronously, so the list is polled every 100 ms until it is empty.
  manager.debugSessions.forEach { it.stop() }
  while (manager.debugSessions.isNotEmpty()) Thread.sleep(100)
  // System.exit ends the JVM even while other threads are still running.
  System.exit(0)
}

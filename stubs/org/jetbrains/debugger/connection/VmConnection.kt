// Stand-in for the script-debugger library's VM connections (org.jetbrains.debugger.connection)
package org.jetbrains.debugger.connection

import com.intellij.openapi.Disposable
import com.intellij.util.io.socketConnection.ConnectionState
import com.intellij.util.io.socketConnection.ConnectionStatus
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import java.util.concurrent.CopyOnWriteArrayList

abstract class VmConnection<T : Vm> : Disposable {
  @Volatile var vm: T? = null
    private set
  @Volatile var state: ConnectionState = ConnectionState(ConnectionStatus.NOT_CONNECTED)
    private set
  private val stateListeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
  private val startCallbacks = CopyOnWriteArrayList<(T) -> Unit>()
  private val listeners = CopyOnWriteArrayList<DebugEventListener>()

  val debugEventListener: DebugEventListener = object : DebugEventListener {
    override fun suspended(context: SuspendContext<out CallFrame>) = listeners.forEach { it.suspended(context) }
    override fun resumed(vm: Vm) = listeners.forEach { it.resumed(vm) }
    override fun scriptAdded(vm: Vm, script: Script) = listeners.forEach { it.scriptAdded(vm, script) }
    override fun scriptRemoved(script: Script) = listeners.forEach { it.scriptRemoved(script) }
    override fun scriptsCleared() = listeners.forEach { it.scriptsCleared() }
    override fun scriptContentChanged(newScript: Script) = listeners.forEach { it.scriptContentChanged(newScript) }
    override fun navigated(newUrl: String) = listeners.forEach { it.navigated(newUrl) }
    override fun childVmAdded(childVm: Vm) = listeners.forEach { it.childVmAdded(childVm) }
    override fun errorOccurred(errorMessage: String) = listeners.forEach { it.errorOccurred(errorMessage) }
  }

  fun addDebugListener(listener: DebugEventListener) { listeners.add(listener) }

  fun stateChanged(listener: (ConnectionState) -> Unit) { stateListeners.add(listener) }

  fun executeOnStart(callback: (T) -> Unit) {
    vm?.let { callback(it) } ?: startCallbacks.add(callback)
  }

  fun setState(status: ConnectionStatus, message: String = status.statusText) {
    val old = state
    if (old.status == status && old.message == message) return
    if (detaching && status == ConnectionStatus.DISCONNECTED) return
    state = ConnectionState(status, message)
    stateListeners.forEach { it(state) }
  }

  fun opened(vm: T) {
    this.vm = vm
    startCallbacks.forEach { it(vm) }
    startCallbacks.clear()
    setState(ConnectionStatus.CONNECTED)
  }

  @Volatile private var detaching = false

  open fun detachAndClose(): Promise<*> {
    detaching = true
    val vm = vm ?: return resolvedPromise<Unit>().also { setState(ConnectionStatus.DETACHED) }
    return vm.attachStateManager.detach().onProcessed { setState(ConnectionStatus.DETACHED) }
  }

  override fun dispose() {
    if (state.status == ConnectionStatus.CONNECTED) detachAndClose()
  }
}

abstract class RemoteVmConnection<T : Vm> : VmConnection<T>()

// Stand-in for the WIP client's transport (org.jetbrains.wip): Chrome DevTools protocol as JSON over the JDK WebSocket, and connecting a VM
package org.jetbrains.wip

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.util.io.socketConnection.ConnectionStatus
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.MessageError
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.int
import org.jetbrains.wip.protocol.obj
import org.jetbrains.wip.protocol.str
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

class EventMap {
  private val handlers = ConcurrentHashMap<String, CopyOnWriteArrayList<(JsonObject) -> Unit>>()
  fun add(method: String, handler: (JsonObject) -> Unit) { handlers.computeIfAbsent(method) { CopyOnWriteArrayList() }.add(handler) }
  fun <T> add(type: EventType<T, *>, handler: (T) -> Unit) = add(type.methodName) { handler(type.read(it)) }
  internal fun handle(method: String, params: JsonObject) = handlers[method]?.forEach {
    try { it(params) } catch (e: Throwable) { e.printStackTrace() }
  }
}

open class WipCommandProcessor(parent: WipCommandProcessor? = null, private val sessionId: String? = null) : WebSocket.Listener {
  val eventMap = EventMap()
  private val root: WipCommandProcessor = parent ?: this
  private val sessions = ConcurrentHashMap<String, WipCommandProcessor>()
  private lateinit var socket: WebSocket
  private val nextId = AtomicInteger()
  private val pending = ConcurrentHashMap<Int, (JsonObject?, JsonObject?) -> Unit>()
  private val text = StringBuilder()
  private val closeHandlers = CopyOnWriteArrayList<() -> Unit>()
  private val events = Executors.newSingleThreadExecutor { Thread(it, "WIP events").apply { isDaemon = true } }
  @Volatile var isOpen = false
    private set

  open fun <T> send(request: WipRequest<T>): Promise<T> {
    val promise = AsyncPromise<T>()
    if (!root.isOpen) return promise.apply { setError(MessageError("Connection closed")) }
    val id = root.nextId.incrementAndGet()
    root.pending[id] = { result, error ->
      if (error != null) promise.setError(MessageError("${request.methodName}: ${error.str("message") ?: error}"))
      else try { promise.setResult(request.read(result ?: JsonObject())) } catch (e: Throwable) { promise.setError(e) }
    }
    val message = JsonObject().apply { addProperty("id", id); addProperty("method", request.methodName); add("params", request.params); sessionId?.let { addProperty("sessionId", it) } }
    try { synchronized(root) { root.socket.sendText(message.toString(), true).join() } }
    catch (e: Exception) { root.pending.remove(id); promise.setError(e) }
    return promise
  }

  fun attach(id: String) = WipCommandProcessor(root, id).also { root.sessions[id] = it }
  fun detach(id: String?) = id?.let { root.sessions.remove(it) }

  fun onClose(handler: () -> Unit) { closeHandlers.add(handler) }

  fun runOnEventThread(task: () -> Unit) {
    try { events.execute { try { task() } catch (e: Throwable) { e.printStackTrace() } } } catch (e: RejectedExecutionException) {}
  }

  private val closedPromise = AsyncPromise<Unit>()

  fun close(): Promise<Unit> {
    if (isOpen) try { socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join() } catch (e: Exception) {}
    closed()
    return closedPromise
  }

  private fun closed() {
    if (!isOpen) return
    isOpen = false
    pending.keys.toList().forEach { pending.remove(it)?.invoke(null, JsonObject().apply { addProperty("message", "Connection closed") }) }
    runOnEventThread { closeHandlers.forEach { it() }; closedPromise.setResult(Unit); events.shutdown() }
  }

  override fun onOpen(webSocket: WebSocket) { socket = webSocket; isOpen = true; webSocket.request(1) }

  override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    text.append(data)
    if (last) {
      val message = try { JsonParser.parseString(text.toString()).asJsonObject } catch (e: Exception) { JsonObject() }
      text.setLength(0)
      val id = message.int("id")
      if (id != null) pending.remove(id)?.invoke(message.obj("result"), message.obj("error"))
      else message.str("method")?.let { method -> val to = message.str("sessionId")?.let { sessions[it] } ?: this.takeIf { !message.has("sessionId") }
        runOnEventThread { to?.eventMap?.handle(method, message.obj("params") ?: JsonObject()) } }
    }
    webSocket.request(1)
    return null
  }

  override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String?): CompletionStage<*>? = null.also { closed() }

  override fun onError(webSocket: WebSocket, error: Throwable) = closed()

  companion object {
    private val client: HttpClient by lazy { HttpClient.newHttpClient() }

    fun open(webSocketUrl: String): Promise<WipCommandProcessor> {
      val processor = WipCommandProcessor()
      val promise = AsyncPromise<WipCommandProcessor>()
      client.newWebSocketBuilder().buildAsync(URI(webSocketUrl), processor)
        .whenComplete { _, e -> if (e == null) promise.setResult(processor) else promise.setError(e.cause ?: e) }
      return promise
    }

    fun findTargets(port: Int, host: String = "127.0.0.1"): List<JsonObject> {
      val request = HttpRequest.newBuilder(URI("http://$host:$port/json/list")).build()
      return JsonParser.parseString(client.send(request, HttpResponse.BodyHandlers.ofString()).body()).asJsonArray.map { it.asJsonObject }
    }
  }
}

fun findPageWebSocketUrl(port: Int): String? =
  WipCommandProcessor.findTargets(port).firstOrNull { it.str("type") == "page" }?.str("webSocketDebuggerUrl")

fun findNodeWebSocketUrl(stderrLine: String): String? = Regex("Debugger listening on (ws://\\S+)").find(stderrLine)?.groupValues?.get(1)

fun connectWip(connection: VmConnection<WipVm>, webSocketUrl: String, node: Boolean = false): Promise<WipVm> {
  connection.setState(ConnectionStatus.WAITING_FOR_CONNECTION, "Connecting to $webSocketUrl")
  val result = AsyncPromise<WipVm>()
  WipCommandProcessor.open(webSocketUrl).onSuccess { processor ->
    val vm = if (node) NodeWipVm(processor, connection.debugEventListener) else WipVm(processor, connection.debugEventListener)
    processor.onClose { connection.setState(ConnectionStatus.DISCONNECTED) }
    vm.enable().onSuccess { processor.runOnEventThread { connection.opened(vm); vm.runIfWaitingForDebugger(); result.setResult(vm) } }
      .onError { result.setError(it) }
  }.onError { result.setError(it) }
  return result.onError { connection.setState(ConnectionStatus.CONNECTION_FAILED, "Cannot connect to $webSocketUrl: ${it.message}") }
}

open class WipRemoteVmConnection(private val node: Boolean = false) : RemoteVmConnection<WipVm>() {
  fun open(webSocketUrl: String): Promise<WipVm> = connectWip(this, webSocketUrl, node)
}

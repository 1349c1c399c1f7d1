/*
 * Base for the web console's page host. Calls made before the page has loaded are queued and run
 * once pageLoaded is called. Calls into the page are built as JavaScript call text with
 * JSON-encoded arguments. A Kotlin callback argument is stored by id and invoked when the page
 * answers through handleBridgeCall; the page's other requests go to the JSBridge.
 */
package com.intellij.javascript.debugger.console

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import java.awt.Color
import java.awt.event.KeyAdapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The page host of the web console. Page functions are called as script text; the page calls back
 * with JSON `{"m": bridge method, "a": [args]}` strings, see [handleBridgeCall].
 */
abstract class ConsoleHtmlPanel : Disposable {
  val component: JComponent = JPanel()
  private var bridge: JSBridge? = null
  /**
   * Guarded by the monitor of pending, together with both queues.
   */
  private var ready = false
  private val initCallbacks = mutableListOf<() -> Unit>()
  private val pending = mutableListOf<() -> Unit>()
  /**
   * Callbacks awaiting the page's answer, keyed by increasing id; each is removed when its answer
   * arrives.
   */
  private val jsCallbacks = ConcurrentHashMap<Int, (Boolean) -> Unit>()
  private val lastCallbackId = AtomicInteger()

  var background: Color
    get() = component.background
    set(value) {
      component.background = value
    }

  abstract fun load(url: String)

  abstract fun executeScript(script: String)

  open fun openDevtools() {}

  fun setBridge(bridge: JSBridge) {
    this.bridge = bridge
  }

  fun onInit(callback: () -> Unit) = whenReady(initCallbacks, callback)

  fun runWhenPageReady(function: () -> Unit) = whenReady(pending, function)

  // Queues the function until the page has loaded, else runs it now.
  private fun whenReady(queue: MutableList<() -> Unit>, function: () -> Unit) {
    // The same lock covers both queues, so no function can be queued after pageLoaded has drained
    // them.
    synchronized(pending) {
      if (!ready) {
        queue.add(function)
        return
      }
    }
    // Runs outside the lock once the page is ready.
    function()
  }

  /** Called by the implementation once the page has loaded: init callbacks first, then the queued calls. */
  protected fun pageLoaded() {
    // Init callbacks run before ready is set, so any call made from them is queued and runs after
    // them.
    initCallbacks.forEach { it() }
    val queued = synchronized(pending) {
      ready = true
      pending.toList().also { pending.clear() }
    }
    queued.forEach { it() }
  }

  fun callJS(method: String, vararg args: Any?) = executeScript(jsCall(method, args))

  fun runRequestsBatch(batch: List<Pair<String, Array<out Any?>>>) {
    if (batch.isNotEmpty()) executeScript(batch.joinToString(";\n") { jsCall(it.first, it.second) })
  }

  /**
   * For example, jsCall("show", [1, "a"]) gives show(1,"a").
   */
  private fun jsCall(method: String, args: Array<out Any?>) = args.joinToString(",", "$method(", ")") { arg ->
    if (arg is Function1<*, *>) {
      val id = lastCallbackId.incrementAndGet()
      @Suppress("UNCHECKED_CAST")
      jsCallbacks[id] = arg as (Boolean) -> Unit
      "function(r){ideCall('__callback',[$id,!!r])}"
    }
    else gson.toJson(arg)
  }

  fun handleBridgeCall(json: String) {
    val call = JsonParser.parseString(json).asJsonObject
    val args = call.getAsJsonArray("a")
    // Without a bridge, every call is ignored, callbacks included.
    val bridge = bridge ?: return
    // Reads the argument at index i as an integer.
    fun int(i: Int) = args[i].asInt
    when (call.get("m").asString) {
      "__callback" -> jsCallbacks.remove(int(0))?.invoke(args[1].asBoolean)
      "navigate" -> bridge.navigate(int(0))
      "expand" -> bridge.expand(int(0), int(1))
      "collapse" -> bridge.collapse(int(0))
      "highlight" -> bridge.highlight(int(0))
      "hideHighlight" -> bridge.hideHighlight(int(0))
      "messageNodeCallback" -> bridge.messageNodeCallback(int(0))
      "updateStickToEnd" -> bridge.updateStickToEnd(args[0].asBoolean)
      "nodeLinkClick" -> bridge.nodeLinkClick(int(0))
      "log" -> bridge.log(args[0].takeUnless { it.isJsonNull }?.asString)
    }
  }

  fun addKeyListener(keyAdapter: KeyAdapter) = component.addKeyListener(keyAdapter)

  fun removeKeyListener(keyAdapter: KeyAdapter) = component.removeKeyListener(keyAdapter)

  override fun dispose() {
    // Callbacks still awaiting an answer are dropped without being called.
    jsCallbacks.clear()
  }

  companion object {
    private val gson = Gson()
  }
}

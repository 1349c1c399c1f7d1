// Stands in for the host's message bus: topics, a bus and its connections.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
  internal val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(parentDisposable: Disposable): MessageBusConnection =
    MessageBusConnection(this).also { connections.add(it); Disposer.register(parentDisposable, it) }

  /**
   * Reaches only connections made on this bus, while the platform by default also delivers to
   * subscribers on child buses.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = java.lang.reflect.Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
    if (method.declaringClass != Any::class.java) {
      for (c in connections) c.listeners(topic).forEach { method.invoke(it, *(args ?: emptyArray())) }
    }
    null
  } as L

  companion object {
    private val buses = java.util.WeakHashMap<Any, MessageBus>()

    @JvmStatic
    fun of(owner: Any): MessageBus = synchronized(buses) { buses.getOrPut(owner) { MessageBus() } }
  }
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
  }

  internal fun listeners(topic: Topic<*>) = subscriptions.filter { it.first === topic }.map { it.second }

  override fun dispose() {
    bus.connections.remove(this)
  }
}

// Stands in for the host's plug-in loading: reads META-INF/plugin.xml into registry defaults and extension lists (runners, breakpoint types, extension points).
package com.intellij.ide.plugins

import com.intellij.openapi.util.registry.Registry
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptorLoader {
  private val extensions = LinkedHashMap<String, MutableList<Any>>()
  private var loaded = false

  /** Extensions registered under the qualified extension point name, e.g. com.intellij.programRunner. */
  @Synchronized
  fun getExtensions(name: String): List<Any> {
    if (!loaded) load()
    return extensions[name].orEmpty()
  }

  @Synchronized
  fun load(resource: String = "META-INF/plugin.xml") {
    loaded = true
    val root = javaClass.classLoader.getResourceAsStream(resource)!!.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    for (group in root.children("extensions")) {
      val ns = group.getAttribute("defaultExtensionNs")
      for (e in group.children(null)) {
        if (e.tagName == "registryKey") Registry.get(e.getAttribute("key")).setValue(e.getAttribute("defaultValue"))
        if (!e.hasAttribute("implementation")) continue
        val c = Class.forName(e.getAttribute("implementation"))
        val instance = runCatching { c.getField("INSTANCE").get(null) }.getOrElse { c.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }
        extensions.getOrPut("$ns.${e.tagName}") { mutableListOf() }.add(instance)
      }
    }
  }

  private fun Element.children(tag: String?): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}

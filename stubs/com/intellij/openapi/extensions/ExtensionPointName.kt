// Stand-in for the host's extension points: extensions registered in META-INF/plugin.xml files on the class path
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> by lazy {
    // Keeps class-path and document order; IntelliJ also applies the order attribute.
    extensions[name].orEmpty().map { className ->
      val type = Class.forName(className, true, ExtensionPointName::class.java.classLoader)
      (type.declaredFields.firstOrNull { it.name == "INSTANCE" }?.get(null) ?: type.getDeclaredConstructor().newInstance()) as T
    }
  }

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)

    private val extensions: Map<String, List<String>> by lazy {
      val result = LinkedHashMap<String, MutableList<String>>()
      val loader = ExtensionPointName::class.java.classLoader
      for (url in loader.getResources("META-INF/plugin.xml")) {
        val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val groups = document.getElementsByTagName("extensions")
        for (i in 0 until groups.length) {
          val group = groups.item(i) as Element
          val children = group.childNodes
          for (j in 0 until children.length) {
            val element = children.item(j) as? Element ?: continue
            val implementation = element.getAttribute("implementation").ifEmpty { element.getAttribute("instance") }.ifEmpty { continue }
            // Only defaultExtensionNs sets the namespace; IntelliJ also accepts xmlns.
            result.getOrPut(group.getAttribute("defaultExtensionNs") + "." + element.tagName) { ArrayList() }.add(implementation)
          }
        }
      }
      result
    }
  }
}

// Stands in for the host's plug-in loading: the registry keys and defaults of the META-INF/plugin.xml files on the class path (ExtensionPointName reads their extensions).
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptorLoader {
  @JvmStatic
  fun registryDefaults(): Map<String, String> = PluginDescriptorLoader::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    val keys = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("registryKey")
    (0 until keys.length).map { keys.item(it) as Element }.map { it.getAttribute("key") to it.getAttribute("defaultValue") }
  }.toMap()
}

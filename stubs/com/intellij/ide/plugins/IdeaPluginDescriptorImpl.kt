// Stand-in for the host's loaded plug-in descriptor: its extensions by extension point name
package com.intellij.ide.plugins

class IdeaPluginDescriptorImpl(val extensions: Map<String, MutableList<Any?>> = emptyMap()) : IdeaPluginDescriptor

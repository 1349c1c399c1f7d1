// Stand-in for the host's plug-in descriptor
package com.intellij.ide.plugins

interface IdeaPluginDescriptor

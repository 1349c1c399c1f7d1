// Stand-in for the host's set of keyboard shortcuts of an action
package com.intellij.openapi.actionSystem

interface ShortcutSet

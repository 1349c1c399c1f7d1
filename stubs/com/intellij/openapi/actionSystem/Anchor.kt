// Stand-in for the host's anchor of an action in a group
package com.intellij.openapi.actionSystem

enum class Anchor { FIRST, LAST, BEFORE, AFTER }

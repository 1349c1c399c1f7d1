// Stand-in for the host's browser families
package com.intellij.ide.browsers

enum class BrowserFamily { CHROME, FIREFOX, SAFARI, EDGE }

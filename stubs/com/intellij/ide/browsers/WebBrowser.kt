// Stand-in for the host's configured web browser
package com.intellij.ide.browsers

import java.util.UUID

class WebBrowser(val id: UUID, val name: String, val family: BrowserFamily, var path: String?)

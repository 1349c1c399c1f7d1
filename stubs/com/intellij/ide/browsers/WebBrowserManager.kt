// Stand-in for the host's list of web browsers: the system's Chromium (system property js.chrome.path may point elsewhere)
package com.intellij.ide.browsers

import java.util.UUID

class WebBrowserManager {
  val browsers: List<WebBrowser> = listOf(WebBrowser(UUID.nameUUIDFromBytes("chromium".toByteArray()), "Chrome", BrowserFamily.CHROME, System.getProperty("js.chrome.path", "/usr/bin/chromium")))

  fun getBrowsers(condition: (WebBrowser) -> Boolean): List<WebBrowser> = browsers.filter(condition)

  fun getFirstBrowser(family: BrowserFamily): WebBrowser = browsers.first { it.family == family }

  fun findBrowserById(idOrName: String?): WebBrowser? = browsers.firstOrNull { it.id.toString() == idOrName || it.name.equals(idOrName, true) }

  companion object {
    private val instance = WebBrowserManager()
    @JvmStatic fun getInstance() = instance
  }
}

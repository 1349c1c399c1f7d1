// Stands in for the host's browser settings: one Chrome family browser at /usr/bin/chromium (system property js.debugger.chrome.path may point elsewhere).
package com.intellij.ide.browsers

import java.util.UUID

enum class BrowserFamily { CHROME, FIREFOX }

class WebBrowser(val id: UUID, val name: String, val family: BrowserFamily, var path: String?)

class WebBrowserManager {
  val browsers: MutableList<WebBrowser> = mutableListOf(
    WebBrowser(UUID.nameUUIDFromBytes("Chrome".toByteArray()), "Chrome", BrowserFamily.CHROME, System.getProperty("js.debugger.chrome.path", "/usr/bin/chromium")))

  fun getBrowsers(condition: (WebBrowser) -> Boolean): List<WebBrowser> = browsers.filter(condition)

  fun getFirstBrowser(family: BrowserFamily): WebBrowser = browsers.first { it.family == family }

  fun findBrowserById(id: String?): WebBrowser? = browsers.find { it.id.toString() == id }

  companion object {
    private val instance = WebBrowserManager()
    @JvmStatic fun getInstance(): WebBrowserManager = instance
  }
}

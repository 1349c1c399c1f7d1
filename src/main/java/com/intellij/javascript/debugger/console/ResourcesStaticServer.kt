/*
 * Runs a small HTTP server on the loopback interface. It serves the web console's files from the
 * classpath folder webConsole and renders icons of registered history views as PNG. The server
 * starts on first use of any URL and then keeps running on a system-chosen port. An icon URL
 * carries a key made from the view's identity hash: cacheIconId registers the key, and after
 * clearConsoleCaches removes it, requests for that view's icons get 404.
 */
package com.intellij.javascript.debugger.console

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Icon

/** Serves the web console page, its style sheets and each view's icons on 127.0.0.1. */
object ResourcesStaticServer {
  private val views = ConcurrentHashMap<String, WebConsoleHistoryView>()

  private val server: HttpServer by lazy {
    // Port 0 lets the system pick a free port, which is read back through server.address. Backlog
    // 0 uses the system default.
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      // use closes the exchange after each request, including when serve returns early with 404.
      createContext("/") { exchange -> exchange.use { serve(it) } }
      start()
    }
  }

  private val baseUrl: String
    get() = "http://127.0.0.1:${server.address.port}/"

  val mainUrl: String
    get() = baseUrl + "index.html"

  fun cacheIconId(view: WebConsoleHistoryView, fileName: String): String {
    // The same view always gives the same key; for example, identity hash 305419896 gives key
    // 12345678.
    val key = Integer.toHexString(System.identityHashCode(view))
    views[key] = view
    return "${baseUrl}icons/$key/$fileName"
  }

  fun clearConsoleCaches(view: WebConsoleHistoryView) {
    // Removes the view's registered entry, so its icon URLs answer 404 from then on.
    views.values.remove(view)
  }

  private fun serve(exchange: HttpExchange) {
    val path = exchange.requestURI.path.removePrefix("/")
    val parts = path.split('/')
    val bytes = when {
      // Any path containing .. gets 404 before the classpath lookup.
      path.contains("..") -> null
      // An icon path has exactly three parts, as in icons/12345678/a.png. An unknown key, or an
      // icon the view doesn't return, gives 404.
      parts.size == 3 && parts[0] == "icons" -> views[parts[1]]?.getCachedIcon(parts[2])?.let(::toPng)
      else -> javaClass.getResourceAsStream("/webConsole/$path")?.use { it.readBytes() }
    }
    if (bytes == null) {
      exchange.sendResponseHeaders(404, -1)
      return
    }
    // Only the text after the last dot counts. A path without a dot is compared as a whole and so
    // is served as application/octet-stream.
    val type = when (path.substringAfterLast('.')) {
      "html" -> "text/html"; "js" -> "text/javascript"; "css" -> "text/css"; "png" -> "image/png"; else -> "application/octet-stream"
    }
    // The charset is added to every type, images included.
    exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun toPng(icon: Icon): ByteArray {
    // Each side is at least 1 because BufferedImage rejects zero sizes, so a 0x0 icon becomes a
    // 1x1 transparent PNG.
    val image = BufferedImage(maxOf(icon.iconWidth, 1), maxOf(icon.iconHeight, 1), BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    icon.paintIcon(null, graphics, 0, 0)
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }
}

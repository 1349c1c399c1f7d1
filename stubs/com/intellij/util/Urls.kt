// Stand-in for the host platform's URL factory: parses and compares URLs.
package com.intellij.util

import java.net.URLDecoder

object Urls {
  private val PATTERN = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):(?://([^/?#]*))?([^?#]*)(.*)$")

  private data class UrlImpl(private val scheme: String?, private val authority: String?, private val path: String, private val parameters: String?) : Url {
    override fun getPath() = path
    override fun getScheme() = scheme
    override fun getAuthority() = authority
    override fun getParameters() = parameters
    override fun isInLocalFileSystem() = scheme == "file"
    override fun toExternalForm() = (if (scheme == null) "" else if (authority != null || scheme == "file") "$scheme://${authority ?: ""}" else "$scheme:") + path + (parameters ?: "")
    override fun toDecodedForm(): String = try { URLDecoder.decode(toExternalForm().replace("+", "%2B"), Charsets.UTF_8) } catch (e: IllegalArgumentException) { toExternalForm() }
    override fun trimParameters(): Url = if (parameters.isNullOrEmpty()) this else copy(parameters = null)
    override fun toString() = toExternalForm()
  }

  @JvmStatic fun parseEncoded(url: String): Url? = PATTERN.matchEntire(url)?.let {
    val (scheme, authority, path, params) = it.destructured
    UrlImpl(scheme, authority.ifEmpty { null }, path, params.ifEmpty { null })
  }
  @JvmStatic fun newFromEncoded(url: String): Url = parseEncoded(url) ?: UrlImpl(null, null, url, null)
  @JvmStatic fun newLocalFileUrl(path: String): Url = UrlImpl("file", null, path.replace('\\', '/'), null)
  @JvmStatic fun newUri(scheme: String?, path: String): Url = UrlImpl(scheme, null, path, null)
  @JvmStatic fun parseFromIdea(url: String): Url? = if (url.contains("://") || url.startsWith("data:")) parseEncoded(url) else newLocalFileUrl(url)
  @JvmStatic fun newFromIdea(url: String): Url = parseFromIdea(url) ?: throw IllegalArgumentException(url)

  @JvmStatic fun equals(url1: Url?, url2: Url?, caseSensitive: Boolean, ignoreParameters: Boolean): Boolean {
    if (url1 == null || url2 == null) return url1 === url2
    val u1 = if (ignoreParameters) url1.trimParameters() else url1
    val u2 = if (ignoreParameters) url2.trimParameters() else url2
    return u1.toExternalForm().equals(u2.toExternalForm(), ignoreCase = !caseSensitive)
  }

  @JvmStatic fun equalsIgnoreParameters(url: Url, urls: Collection<Url>, caseSensitive: Boolean): Boolean = urls.any { equals(url, it, caseSensitive, true) }
}

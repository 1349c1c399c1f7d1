package com.intellij.javascript.debugger.sourcemap

import com.intellij.util.Url
import org.jetbrains.debugger.sourcemap.SourceMap
import java.util.concurrent.ConcurrentHashMap

// Source maps of one debug process, known by the URL of their script and by their own URL.
class PreloadedSourceMapList {
  private val scriptUrlToMap = ConcurrentHashMap<Url, SourceMap>()
  private val mapUrlToMap = ConcurrentHashMap<Url, SourceMap>()
  // script URL -> its request path relative to the mapped directory
  val scriptUrlToRelativePath: MutableMap<Url, String> = ConcurrentHashMap()

  /**
   * The live map, not a copy, so later adds show through it.
   */
  val scriptMaps: Map<Url, SourceMap>
    get() = scriptUrlToMap

  /**
   * The same map is stored under both keys. A later add with the same script URL or map URL
   * replaces the earlier entry.
   */
  fun add(scriptUrl: Url, map: SourceMap, mapUrl: Url) {
    scriptUrlToMap[scriptUrl] = map
    mapUrlToMap[mapUrl] = map
  }

  fun getByMapUrl(mapUrl: Url): SourceMap? = mapUrlToMap[mapUrl]
}

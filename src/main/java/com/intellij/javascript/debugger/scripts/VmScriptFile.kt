package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import java.util.concurrent.ConcurrentHashMap

// An in-memory file showing the source of a VM script that has no local file; its lines start at the script's line.
class VmScriptFile(val script: Script, url: Url = script.url) : LightVirtualFile(fileName(url), "") {
  /**
   * Written by the first thread that reads the contents, and volatile so later readers see it and
   * skip the VM round trip. A null source is not stored, so the next read asks the VM again.
   */
  @Volatile
  private var source: String? = null

  // the source is asked from the VM when first read, not when the file is made (that may be on the VM's event thread)
  override fun contentsToByteArray(): ByteArray =
    (source ?: script.vm.scriptManager.getSource(script).blockingGet(10_000)?.also { source = it } ?: "").toByteArray()
}

// a source embedded in a source map, shown under the path of its URL
private class VmSourceFile(private val url: Url, content: String) : LightVirtualFile(fileName(url), content) {
  override fun getPath(): String = url.path
}

/**
 * One file per script, so repeated lookups for the same script return the same file.
 */
private val scriptFiles = ConcurrentHashMap<Script, VirtualFile>()
/**
 * Keyed by script and source index, because one source map can embed several sources.
 */
private val sourceFiles = ConcurrentHashMap<Pair<Script, Int>, VirtualFile>()

/**
 * A URL whose path has no file name, such as "/" or "", gets a fixed name.
 */
private fun fileName(url: Url) = PathUtilRt.getFileName(url.path).ifEmpty { "VM script" }

fun createVmFile(url: Url, script: Script, content: String, sourceIndex: Int): VirtualFile =
  sourceFiles.computeIfAbsent(script to sourceIndex) { VmSourceFile(url, content) }

/**
 * The URL is used only when the first file for this script is made; later calls return that file
 * whatever URL they pass.
 */
fun findRemoteFile(script: Script, url: Url): VirtualFile? = scriptFiles.computeIfAbsent(script) { VmScriptFile(script, url) }

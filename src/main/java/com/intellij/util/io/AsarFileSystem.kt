/*
 * Reads files out of an .asar archive. The constructor parses the JSON header once and fixes where
 * the file data begins. getFile walks the header's nested "files" objects to an entry's offset and
 * size, and loadText opens the archive anew on each call to read those bytes as UTF-8.
 */
package com.intellij.util.io

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.vfs.VirtualFile
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path

/**
 * An Electron .asar archive: 16 bytes of pickled sizes, the JSON header of files with their offsets and sizes, then the file data.
 */
class AsarFileSystem(private val archive: Path) {
  class Entry(val offset: Long, val size: Int)

  var vfsRoot: VirtualFile? = null
  private val header: JsonObject
  private val dataStart: Long

  init {
    RandomAccessFile(archive.toFile(), "r").use { file ->
      val sizes = ByteArray(16).also { file.readFully(it) }.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }
      val json = ByteArray(sizes.getInt(12)).also { file.readFully(it) }
      header = JsonParser.parseString(String(json, Charsets.UTF_8)).asJsonObject
      // Data begins 8 bytes plus the size stored at byte 4; a value of 1000 there puts the data
      // start at byte 1008, to which each entry's offset is added.
      dataStart = 8L + sizes.getInt(4)
    }
  }

  fun getFile(relativePath: String): Entry? {
    var node = header
    for (name in relativePath.split('/')) {
      // Empty segments, from leading, trailing or doubled slashes, are skipped.
      if (name.isNotEmpty()) node = node.getAsJsonObject("files")?.getAsJsonObject(name) ?: return null
    }
    val offset = node["offset"]?.asString?.toLongOrNull() ?: return null
    return Entry(offset, node["size"].asInt)
  }

  fun loadText(entry: Entry): CharSequence = RandomAccessFile(archive.toFile(), "r").use { file ->
    file.seek(dataStart + entry.offset)
    String(ByteArray(entry.size).also { file.readFully(it) }, Charsets.UTF_8)
  }
}

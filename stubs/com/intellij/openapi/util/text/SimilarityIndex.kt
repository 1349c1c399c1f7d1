// Stand-in for the host platform's content similarity index: the share of line-sized chunks two contents have in common.
package com.intellij.openapi.util.text

class SimilarityIndex(content: ByteArray) {
  private val size = content.size
  private val chunks = HashMap<Int, Int>()

  init {
    var start = 0
    for (i in content.indices) {
      if (content[i] == '\n'.code.toByte() || i - start == 63 || i == content.size - 1) {
        chunks.merge(content.copyOfRange(start, i + 1).contentHashCode(), i + 1 - start, Int::plus)
        start = i + 1
      }
    }
  }

  // 0..10000: bytes in chunks common to both, relative to the larger content
  fun score(other: SimilarityIndex): Int {
    val max = maxOf(size, other.size)
    if (max == 0) return 10000
    val common = chunks.entries.sumOf { (hash, bytes) -> minOf(bytes, other.chunks[hash] ?: 0).toLong() }
    return (common * 10000 / max).toInt()
  }
}

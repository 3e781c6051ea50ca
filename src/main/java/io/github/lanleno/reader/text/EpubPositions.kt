package io.github.lanleno.reader.text

import kotlin.math.max

/** Maps a (chapter, fraction) page position to a flat block index (and back), given each chapter's
 *  block count. */
class EpubPositions(private val blockCounts: List<Int>) {
  private val starts = IntArray(blockCounts.size).also { starts ->
    var acc = 0
    blockCounts.indices.forEach { starts[it] = acc; acc += blockCounts[it] }
  }
  val totalBlocks: Int = blockCounts.sum()

  fun chapterStart(chapter: Int): Int = starts[chapter.coerceIn(0, starts.lastIndex)]

  /** (chapter, fraction) → (flatIndex, fraction within that block). */
  fun toFlat(chapter: Int, fraction: Float): Pair<Int, Float> {
    val c = chapter.coerceIn(0, blockCounts.lastIndex)
    val n = blockCounts[c]
    val scaled = fraction.coerceIn(0f, 1f) * n
    val idx = scaled.toInt().coerceAtMost(n - 1)
    return (starts[c] + idx) to (scaled - idx).coerceIn(0f, 1f)
  }

  /** flatIndex → (chapter, fraction). Finds the last chapter starting at or before the block. */
  fun fromFlat(flatIndex: Int, withinBlock: Float): Pair<Int, Float> {
    val f = flatIndex.coerceIn(0, max(0, totalBlocks - 1))
    var c = 0
    for (i in starts.indices.reversed()) if (starts[i] <= f) { c = i; break }
    // Nudge an empty chapter back to the last with content.
    while (c > 0 && blockCounts[c] == 0) c--
    val n = blockCounts[c].coerceAtLeast(1)
    return c to ((f - starts[c] + withinBlock.coerceIn(0f, 1f)) / n).coerceIn(0f, 1f)
  }
}

/*
 * Measures one text piece of the book at the fixed column width and style, and caches the result
 * by piece index so asking again skips re-measurement. Only text contents are handled, since the
 * entry is cast to BookContent.Text.
 */
package io.github.lanleno.reader.reader

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints

/** Lays pieces out on demand and remembers them. */
internal class PageRenderer(
    private val book: MeasuredBook,
    private val measurer: TextMeasurer,
    private val body: TextStyle,
    private val columnWidthPx: Int,
) {
    // LRU, not merely bounded: re-asking keeps a piece warm, so the working set is what's reused.
    private val cache = object : LinkedHashMap<Int, TextLayoutResult>(64, 0.75f, true) {
        // The access-ordered map drops its least recently used layout once it holds more than 96
        // entries.
        override fun removeEldestEntry(eldest: Map.Entry<Int, TextLayoutResult>?) = size > 96
    }

    fun layout(piece: Int): TextLayoutResult =
        cache.getOrPut(piece) {
            val block = (book.contents[piece] as BookContent.Text).block
            measurer.measure(
                annotated(block),
                styled(block, body),
                constraints = Constraints(maxWidth = columnWidthPx),
            )
        }
}

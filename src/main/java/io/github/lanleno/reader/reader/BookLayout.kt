/*
 * Cuts measured pieces (text with lines, or whole pictures) into fixed-height pages, and maps
 * between page numbers and anchors relative to an item. paginate first sums each item's height and
 * records where each piece starts inside its item. It then walks the pieces, filling a running
 * page and flushing it with breakPage. The layout keeps the item heights, so anchor can express a
 * page top as a fraction of its item and pageFor can turn that fraction back into a page after
 * re-layout.
 */
package io.github.lanleno.reader.reader

import kotlin.ranges.coerceIn

/** The product of paginating a laid-out text: contiguous pages, each a stack of [Slice]s. */
class BookLayout(val pages: List<BookPage>, private val itemHeights: FloatArray) {
    val pageCount: Int get() = pages.size

    /**
     * A page as an anchor into the document: the owning item and the offset at the page top,
     * divided by the owner's height so it survives re-wrapping and resolution changes.
     */
    fun anchor(page: Int): Pair<Int, Float> {
        // Page numbers out of range are clamped to the first or last page.
        val first = pages[page.coerceIn(0, pages.size - 1)]
        val height = itemHeights.getOrElse(first.item) { 0f }
        // For example, a page top at 300 in an item 1200 tall gives (item, 0.25). An item with no
        // recorded height gives 0.
        return first.item to if (height > 0f) (first.yInItem / height).coerceIn(0f, 1f) else 0f
    }

    /** The last page that starts at or before [fraction] of [item], or page 0 when there is none. */
    fun pageFor(item: Int, fraction: Float): Int {
        // Turns the fraction back into an absolute offset using the current item heights, so 0.25
        // of an item now 1600 tall is 400.
        val yInItem = fraction.coerceIn(0f, 1f) *
            itemHeights.getOrElse(item) { 0f }
        // Pages are sorted by item and offset, so the owner is one binary search.
        var lo = 0
        var hi = pages.size - 1
        var result = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val page = pages[mid]
            // A page qualifies when it belongs to an earlier item, or to this item and starts no
            // more than EPS below the target. The search keeps the last qualifying index.
            if (page.item < item || (page.item == item && page.yInItem <= yInItem + EPS)) {
                result = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return result
    }

    companion object {
        /** Tolerance for float rounding when comparing heights. */
        private const val EPS = 0.5f

        /**
         * Cut [pieces] into pages no taller than [pageHeight], keeping every non-text piece whole.
         *
         * Text pieces are cut between lines; a line that does not fit even on an empty page is still
         * placed on its own page so paging cannot stall.
         */
        fun paginate(pieces: List<Piece>, itemCount: Int, pageHeight: Float): BookLayout {
            val itemHeights = FloatArray(itemCount)
            val pieceAnchor = FloatArray(pieces.size)
            pieces.forEachIndexed { index, piece ->
                if (piece.item in 0 until itemCount) {
                    // The anchor is the piece's content top within its item, after its own gap.
                    // Pieces whose item falls outside 0 until itemCount add no height and keep
                    // anchor 0.
                    pieceAnchor[index] = itemHeights[piece.item] + piece.gapBefore
                    itemHeights[piece.item] +=
                        piece.gapBefore + piece.height + piece.gapAfter
                }
            }

            val pages = mutableListOf<BookPage>()
            var slices = mutableListOf<Slice>()
            var cursor = 0f

            // Emits the page anchored at its first slice's piece anchor, plus the top of its first
            // line for text. With no slices it does nothing, so blank pages never appear.
            fun breakPage() {
                if (slices.isEmpty()) return
                val first = slices[0]
                val piece = pieces[first.piece]
                pages += BookPage(
                    slices,
                    piece.item,
                    pieceAnchor[first.piece] + if (piece.isText) piece.top(first.from) else 0f,
                )
                slices = mutableListOf()
                cursor = 0f
            }

            pieces.forEachIndexed { index, piece ->
                // Text pieces without lines take no space.
                if (piece.isText && piece.lineCount == 0) return@forEachIndexed
                // After a forced break the gap before is kept, because the headroom rule below
                // only drops it when breakBefore is false.
                if (piece.breakBefore) breakPage()

                // At the top of a page the gap before is dropped, unless the piece forced the break.
                val headroom = if (slices.isEmpty() && !piece.breakBefore) 0f else piece.gapBefore
                var start = cursor + headroom

                // Do not strand a heading at the foot of the page: if it does not fit together with the
                // first lines of what follows, start it on the next page.
                if (piece.keepWithNext && slices.isNotEmpty()) {
                    val needed = minOf(piece.height, pageHeight) + headroom +
                        firstLinesHeight(pieces.getOrNull(index + 1), pageHeight)
                    // For example, with page height 800 and cursor 700, a heading of 40 with gap
                    // 10, followed by two lines totalling 60, needs 110. 810 exceeds 800.5, so the
                    // heading moves to a new page.
                    if (cursor + needed > pageHeight + EPS) {
                        breakPage()
                        start = 0f
                    }
                }

                if (!piece.isText) {
                    // A picture is never cut; it moves to the next page when it does not fit.
                    val height = minOf(piece.height, pageHeight)
                    // A picture is capped at the page height and moves only when the page already
                    // holds something, so an empty page always accepts it.
                    if (slices.isNotEmpty() && start + height > pageHeight + EPS) {
                        breakPage()
                        start = 0f
                    }
                    cursor = start
                    slices += Slice(index, 0, 0, cursor, height)
                    cursor += height + piece.gapAfter
                    return@forEachIndexed
                }

                cursor = start
                var line = 0
                while (line < piece.lineCount) {
                    val top = piece.top(line)
                    var end = line
                    // Take as many lines as fit in what is left of the page.
                    while (end < piece.lineCount && piece.bottom(end) - top <= pageHeight - cursor + EPS) end++
                    if (end == line) {
                        // Nothing fits: start a new page, or on an empty page take one line anyway.
                        if (slices.isNotEmpty()) {
                            // continue retries the same line on the fresh page, where the full
                            // page height is available.
                            breakPage()
                            continue
                        }
                        // Forcing one line keeps line advancing on every pass, so the loop ends
                        // even when a single line is taller than the page.
                        end = line + 1
                    }
                    // The slice spans from the top of its first line to the bottom of its last, so
                    // the spacing between lines counts toward its height.
                    val height = piece.bottom(end - 1) - top
                    slices += Slice(index, line, end, cursor, height)
                    cursor += height
                    // An unfinished piece means the page is full, so its remaining lines start at
                    // the top of the next page with no gap.
                    if (end < piece.lineCount) breakPage()
                    line = end
                }
                // The gap after may push cursor past the page; the next piece's fit test then
                // moves it to a new page.
                cursor += piece.gapAfter
            }
            // Flushes the last partial page. If no piece produced a slice, the layout has no
            // pages.
            breakPage()
            return BookLayout(pages, itemHeights)
        }

        /**
         * Height [next] needs right after a keep-with-next piece: its gap plus its first lines (at most
         * two) for text, or its page-capped height otherwise; nothing when it is absent or breaks the page.
         */
        private fun firstLinesHeight(next: Piece?, pageHeight: Float): Float =
            if (next == null || next.breakBefore) 0f
            else if (next.isText && next.lineCount > 0) {
                // minOf(1, lineCount - 1) selects the second line's bottom, or the first line's
                // when the piece has only one line.
                next.gapBefore +
                    next.bottom(minOf(1, next.lineCount - 1)) - next.top(0)
            } else if (!next.isText) {
                next.gapBefore + minOf(next.height, pageHeight)
            } else 0f
    }
}

package io.github.lanleno.reader.reader

import org.junit.Assert.assertEquals
import org.junit.Test

/** BookLayout.paginate's rules, and page anchors surviving a re-layout. */
class PagingRulesTest {
    /** A text piece of [lines] lines [lineHeight] tall. */
    private fun text(item: Int, lines: Int, lineHeight: Float = 10f, gapBefore: Float = 0f, keep: Boolean = false, breakBefore: Boolean = false) =
        Piece(
            item,
            FloatArray(lines) { it * lineHeight },
            FloatArray(lines) { (it + 1) * lineHeight },
            gapBefore = gapBefore,
            keepWithNext = keep,
            breakBefore = breakBefore,
        )

    private fun picture(item: Int, height: Float) = Piece(item, pictureHeight = height)

    private fun BookLayout.pieces() = pages.map { page -> page.slices.map { it.piece } }

    @Test
    fun headingsKeepWithTheNextLinesAndChaptersBreak() {
        // The heading would fit at 80..95, but not with two lines of what follows.
        val pieces = listOf(text(0, 8), text(1, 1, gapBefore = 5f, keep = true), text(2, 4), text(3, 1, gapBefore = 20f, breakBefore = true))
        val layout = BookLayout.paginate(pieces, 4, 100f)
        assertEquals(listOf(listOf(0), listOf(1, 2), listOf(3)), layout.pieces())
        assertEquals(0f, layout.pages[1].slices[0].y) // the gap is dropped at a page top...
        assertEquals(20f, layout.pages[2].slices[0].y) // ...but kept after a chapter break
    }

    @Test
    fun picturesAreNeverCutAndAnOverTallLineStillGetsAPage() {
        val pieces = listOf(text(0, 6), picture(1, 50f), picture(2, 250f), text(3, 1, lineHeight = 150f), text(4, 2))
        val layout = BookLayout.paginate(pieces, 5, 100f)
        assertEquals(listOf(listOf(0), listOf(1), listOf(2), listOf(3), listOf(4)), layout.pieces())
        assertEquals(Slice(1, 0, 0, 0f, 50f), layout.pages[1].slices.single())
        assertEquals(100f, layout.pages[2].slices.single().height) // capped at the page, whole
        assertEquals(Slice(3, 0, 1, 0f, 150f), layout.pages[3].slices.single())
    }

    @Test
    fun anAnchorFindsItsPageAgainAfterReLayout() {
        // 25 lines of 10 on pages of 100: pages start at 0, 100, 200 of a 250 tall item.
        val small = BookLayout.paginate(listOf(text(0, 25), text(1, 3)), 2, 100f)
        val anchor = small.anchor(1)
        assertEquals(0 to 0.4f, anchor)
        // Larger text: lines of 20 on pages of 50, two lines a page; 0.4 of 500 is page 5's top.
        val large = BookLayout.paginate(listOf(text(0, 25, lineHeight = 20f), text(1, 3, lineHeight = 20f)), 2, 50f)
        assertEquals(5, large.pageFor(anchor.first, anchor.second))
        assertEquals(anchor, large.anchor(5))
        // Item 1 starts part way down the last page, and out-of-range pages clamp to the ends.
        assertEquals(2, small.pageFor(1, 0f))
        assertEquals(0 to 0.8f, small.anchor(99))
        assertEquals(0, small.pageFor(0, -1f))
    }
}

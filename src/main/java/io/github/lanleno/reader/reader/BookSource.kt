/*
 * What the paged book view lays out: the contents, the items they cover, and while a PDF's pages
 * are still being made, a label saying so.
 */
package io.github.lanleno.reader.reader

class BookSource(
    val contents: List<BookContent>,
    val items: IntRange,
    val preparing: String? = null,
)

/** One content measured at the current geometry: its piece and, for a picture, its drawn width. */
class Measured(val piece: Piece, val width: Float)

/**
 * A measured and paginated book. [contents], [pieces] and [pictureWidths] are index-aligned, so a
 * slice's piece index addresses all three.
 */
class MeasuredBook(
    val source: BookSource,
    val contents: List<BookContent>,
    val pieces: List<Piece>,
    val pictureWidths: FloatArray,
    val layout: BookLayout,
)

/** Where a page's text column sits, in pixels, and the centre line of its footer. */
class PageFrame(val left: Float, val top: Float, val width: Int, val height: Float, val footer: Float)

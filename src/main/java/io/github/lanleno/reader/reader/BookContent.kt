package io.github.lanleno.reader.reader

import io.github.lanleno.reader.text.Block

/**
 * What one reader "item" is made of: either a laid-out [Block] of text or a standalone picture.
 */
sealed interface BookContent {
    /** The item index within the book. */
    val item: Int

    /** True when this item begins a chapter. */
    val chapterStart: Boolean

    /** A laid-out block of text. */
    class Text(
        override val item: Int,
        val block: Block,
        override val chapterStart: Boolean,
    ) : BookContent

    /** A standalone picture, given by a path or a PDF page. */
    class Picture(
        override val item: Int,
        val source: String?,
        val pdfPage: Int?,
        override val chapterStart: Boolean,
    ) : BookContent
}

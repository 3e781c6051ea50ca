/*
 * Describes documents made of fixed pages that are rendered to bitmaps on demand; the page count
 * is the number of page sizes.
 */
package io.github.lanleno.reader.reader

import android.graphics.Bitmap

/** A document made of fixed pages, each rendered as a bitmap. */
interface PagedDocument : ReaderDocument {
    val pageSizes: List<PageSize>

    /** Renders page [index] at [widthPx] wide. */
    suspend fun render(index: Int, widthPx: Int): Bitmap

    override val pageCount: Int
        get() = pageSizes.size
}

/*
 * Holds a saved reading location in a paginated document, stamped for last-writer-wins merging.
 * samePlaceAs compares positions by place, and isNewerThan orders them by their Stamp. A position
 * must pass validFor before it is applied to a document, because its page count may have changed;
 * validFor returns a coerced copy and leaves the original untouched.
 */
package io.github.lanleno.reader.model

import kotlin.ranges.coerceIn

/**
 * Document-native reading location.
 *
 * [pageIndex] is the 0-based page; [pageOffset] and [horizontalOffset] are scroll fractions within
 * that page. Positions are checked against the actual document with [validFor], and "page 0 /
 * offset 0" is reported by [isAtStart] as an opened-at-start position.
 */
data class ReadingPosition(
    val documentId: String,
    val pageIndex: Int,
    val pageOffset: Float,
    val horizontalOffset: Float = 0f,
    /** Render zoom; [validFor] keeps it within [MIN_ZOOM]..[MAX_ZOOM]. */
    val zoom: Float = 1f,
    val pageCount: Int,
    /** Last-writer-wins stamp of this position. */
    val stamp: Stamp,
    val schemaVersion: Int = SCHEMA_VERSION,
) {
    /** Same page, offsets within [tolerance] and exactly the same zoom. */
    fun samePlaceAs(other: ReadingPosition?, tolerance: Float = 0.002f): Boolean =
        other != null &&
            pageIndex == other.pageIndex &&
            kotlin.math.abs(pageOffset - other.pageOffset) <= tolerance &&
            kotlin.math.abs(horizontalOffset - other.horizontalOffset) <= tolerance &&
            zoom == other.zoom

    /** LWW decision: only a strictly newer (hlc, device) stamp may overwrite. */
    fun isNewerThan(other: ReadingPosition?): Boolean =
        other == null || stamp > other.stamp

    /**
     * Revalidate this position against the page count the document actually has. Returns `null`
     * when that count is not positive or differs from [pageCount]; otherwise coerces page, offsets
     * and zoom into bounds.
     */
    fun validFor(actualPageCount: Int): ReadingPosition? {
        // With zero pages, coerceIn(0, -1) below would throw because its range is empty, so such
        // counts return null first.
        if (actualPageCount <= 0) return null
        // A position saved against a different page count is discarded rather than clamped. For
        // example, a saved pageCount of 120 against an actual 118 gives null.
        if (pageCount != actualPageCount) return null
        // For example, pageIndex 130 with 130 pages becomes 129, pageOffset 1.3 becomes 1, and
        // zoom 0.5 becomes 1. The stamp and documentId carry over unchanged.
        return copy(
            pageIndex = pageIndex.coerceIn(0, actualPageCount - 1),
            pageOffset = pageOffset.coerceIn(0f, 1f),
            horizontalOffset = horizontalOffset.coerceIn(0f, 1f),
            zoom = zoom.coerceIn(ReadingPosition.MIN_ZOOM, ReadingPosition.MAX_ZOOM),
        )
    }

    /** "Open at start": page 0 at a near-zero offset. */
    fun isAtStart(): Boolean =
        pageIndex == 0 && pageOffset < 0.001f

    companion object {
        const val SCHEMA_VERSION = 1
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 4f
    }
}

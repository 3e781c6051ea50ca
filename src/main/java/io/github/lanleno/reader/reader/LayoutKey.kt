/*
 * Identifies the geometry a restore was applied at: the viewport and the display settings that
 * change where a position lands on screen. Paged text views add their height and paged flag.
 */
package io.github.lanleno.reader.reader

data class LayoutKey(
    val viewportWidthPx: Int,
    val zoom: Float,
    val mode: ReadingMode,
    val textScale: Float,
    val viewportHeight: Int = 0,
    val paged: Boolean = false,
)

/*
 * Immutable reader state whose defaults describe a fresh load: no document, Loading phase, zoom
 * and text scale of 1, page mode and first page.
 */
package io.github.lanleno.reader.reader

data class ReaderUiState(
    val title: String = "",
    val document: ReaderDocument? = null,
    val phase: Phase = Phase.Loading,
    val zoom: Float = 1f,
    val mode: ReadingMode = ReadingMode.PAGES,
    val textScale: Float = 1f,
    val pageIndex: Int = 0,
    val notice: Notice? = null,
) {
    /**
     * Combines viewport width with zoom, mode and text scale; title, document, phase, page index
     * and notice stay out of the key.
     */
    fun layoutKey(viewportWidthPx: Int) =
        LayoutKey(viewportWidthPx, zoom, mode, textScale)
}

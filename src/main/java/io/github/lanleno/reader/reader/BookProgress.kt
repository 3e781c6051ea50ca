/*
 * Shares the paged view's progress with the reader's controls: the page count, the page shown,
 * whether pages are still being prepared, and a way to seek.
 */
package io.github.lanleno.reader.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BookProgress {
    /** Pages in the shown layout; 0 while no paged book is shown. */
    var count by mutableIntStateOf(0)

    private var shown by mutableIntStateOf(0)
    private var preparing by mutableStateOf(false)
    private var seeker by mutableStateOf<((Float) -> Unit)?>(null)

    /** The page shown, 0-based. */
    val page: Int get() = shown

    /** True while the layout covers only part of the book. */
    val partial: Boolean get() = preparing

    /** Moves the paged view to a page, or null when no paged view can seek. */
    val seek: ((Float) -> Unit)? get() = seeker

    fun setPage(page: Int) { shown = page }

    fun setPartial(partial: Boolean) { preparing = partial }

    fun setSeek(seek: ((Float) -> Unit)?) { seeker = seek }
}

/*
 * Loads one EPUB image as a bitmap scaled to a column width, wrapped as a callable suspend
 * function object.
 */
package io.github.lanleno.reader.reader

import android.graphics.Bitmap
import io.github.lanleno.reader.text.EpubBook
import kotlinx.coroutines.CoroutineScope

internal class EpubImageBitmapLoader(
    private val book: EpubBook,
    private val path: String,
    private val maxWidthPx: Int
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        decodeScaled(book.imageBytes(path), maxWidthPx)
}

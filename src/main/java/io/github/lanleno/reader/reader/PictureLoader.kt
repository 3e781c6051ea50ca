/*
 * Supplies a picture's intrinsic size and its decoded image at a given width, both asynchronously;
 * either result may be null.
 */
package io.github.lanleno.reader.reader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/** Supplies picture sizes and decoded images. */
internal interface PictureLoader {
    suspend fun size(picture: BookContent.Picture): IntSize?

    /** Already decoded, not handed back as bytes. */
    suspend fun image(picture: BookContent.Picture, widthPx: Int): ImageBitmap?
}

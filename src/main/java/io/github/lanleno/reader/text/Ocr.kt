package io.github.lanleno.reader.text

import android.graphics.Bitmap

/**
 * Text recognition for one image.
 */
interface Ocr {
    /** All recognised lines on [page]. */
    suspend fun lines(page: Bitmap): List<Line>
}

/*
 * Describes the slice of a book item placed on one page: per-line offsets for text or a height for
 * a picture, plus the gaps around it and its break flags.
 */
package io.github.lanleno.reader.reader

/**
 * The part of `item` that lands on one page.
 */
class Piece(
    val item: Int,
    /** null for a picture. */
    val lineTops: FloatArray? = null,
    val lineBottoms: FloatArray? = null,
    val pictureHeight: Float = 0f,
    val gapBefore: Float = 0f,
    val gapAfter: Float = 0f,
    val breakBefore: Boolean = false,
    val keepWithNext: Boolean = false,
) {
    val isText get() = lineTops != null

    val lineCount get() = lineTops?.size ?: 0

    /** Bottom of the last line for text, the picture height otherwise. */
    val height get() = lineBottoms?.lastOrNull() ?: if (lineTops != null) 0f else pictureHeight
    /**
     * Valid only for text pieces, since both arrays are dereferenced as non-null.
     */
    fun top(line: Int) = lineTops!![line]
    fun bottom(line: Int) = lineBottoms!![line]
}

package io.github.lanleno.reader.reader

/** A PDF page's size in points. */
data class PageSize(val width: Int, val height: Int)

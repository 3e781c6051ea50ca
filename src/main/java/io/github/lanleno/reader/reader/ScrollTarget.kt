package io.github.lanleno.reader.reader

/** Pending scroll request: jump [index], then advance [offsetPx] within it. */
data class ScrollTarget(val index: Int, val offsetPx: Int)

package io.github.lanleno.reader.reader

/** One page: slices in reading order, the item at its top and the offset of its top within that item. */
class BookPage(val slices: List<Slice>, val item: Int, val yInItem: Float)

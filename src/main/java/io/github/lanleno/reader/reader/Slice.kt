package io.github.lanleno.reader.reader

/** Part of piece [piece] from [from] to [to], placed at [y] with [height]. */
data class Slice(val piece: Int, val from: Int, val to: Int, val y: Float, val height: Float)

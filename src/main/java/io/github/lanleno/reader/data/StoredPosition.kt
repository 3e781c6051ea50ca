package io.github.lanleno.reader.data

import io.github.lanleno.reader.model.ReadingPosition

/** Position + sync metadata, as stored in Room. */
data class StoredPosition(
    val position: ReadingPosition,
    val pendingSync: Boolean,
)

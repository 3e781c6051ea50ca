/*
 * Room row holding the latest reading position for one document. documentId is the primary key, so
 * each document has at most one row.
 */
package io.github.lanleno.reader.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room stores pendingSync as an integer, which matches the `pendingSync = 1` filter used by
 * `pending`.
 */
@Entity(tableName = "position_state")
data class PositionEntity(
    @PrimaryKey val documentId: String,
    val pageIndex: Int,
    val pageOffset: Float,
    val horizontalOffset: Float,
    val zoom: Float,
    val pageCount: Int,
    /** Hybrid logical clock value of this record. */
    val hlc: Long,
    val deviceId: String,
    val schemaVersion: Int,
    /** True when this record has not yet been pushed to the sync store. */
    val pendingSync: Boolean,
)

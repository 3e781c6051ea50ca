package io.github.lanleno.reader.data

import io.github.lanleno.reader.data.db.PositionEntity
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import kotlinx.coroutines.flow.Flow

/**
 * The one place that owns positions.
 */
interface PositionStore {
    /** Run [block] in a single atomic transaction. */
    suspend fun <T> transaction(block: suspend PositionTx.() -> T): T

    /** Reactive view of one document's row. */
    fun observe(documentId: String): Flow<StoredPosition?>

    /** Rows that need to reach the server (pendingSync = true). */
    suspend fun pending(): List<StoredPosition>

    /** Highest HLC seen anywhere, or 0 when the store is empty. */
    suspend fun maxHlc(): Long
}

/** Maps a database row to the domain model. */
internal fun PositionEntity.toStored(): StoredPosition =
    StoredPosition(
        ReadingPosition(
            documentId,
            pageIndex,
            pageOffset,
            horizontalOffset,
            zoom,
            pageCount,
            Stamp(hlc, deviceId),
            schemaVersion,
        ),
        pendingSync,
    )

/** Maps the domain model to a database row. */
internal fun StoredPosition.toEntity(): PositionEntity =
    PositionEntity(
        position.documentId,
        position.pageIndex,
        position.pageOffset,
        position.horizontalOffset,
        position.zoom,
        position.pageCount,
        position.stamp.hlc,
        position.stamp.deviceId,
        position.schemaVersion,
        pendingSync,
    )

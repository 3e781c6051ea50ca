/*
 * Room DAO for reading positions, one row per document. It can read or stream a position, find the
 * highest stored clock value and list the records still flagged for sync.
 */
package io.github.lanleno.reader.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Reading-position persistence, plus queries for records awaiting sync. */
@Dao
interface PositionDao {

    /**
     * REPLACE rewrites the whole row, so clearing pendingSync means writing the full record again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: PositionEntity)

    @Query("SELECT * FROM position_state WHERE documentId = :documentId")
    suspend fun get(documentId: String): PositionEntity?

    @Query("SELECT * FROM position_state WHERE documentId = :documentId")
    fun observe(documentId: String): Flow<PositionEntity?>

    /**
     * Returns the maximum across all documents, or null when the table is empty.
     */
    @Query("SELECT MAX(hlc) FROM position_state")
    suspend fun maxHlc(): Long?

    @Query("SELECT * FROM position_state WHERE pendingSync = 1")
    suspend fun pending(): List<PositionEntity>
}

/*
 * Room DAO for the documents table. `library` streams documents joined with their saved positions.
 * The other methods read rows, insert or replace whole rows, and update single columns by id.
 */
package io.github.lanleno.reader.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Library access to the `documents` table. */
@Dao
interface DocumentDao {

    /** One row per document, most recently opened first, with its current position. */
    @Query(
        "SELECT d.id AS id, d.title AS title, d.pageCount AS pageCount, " +
            "d.lastOpenedAt AS lastOpenedAt, d.format AS format, " +
            "p.pageIndex AS pageIndex, p.pageOffset AS pageOffset " +
            "FROM documents d LEFT JOIN position_state p ON p.documentId = d.id " +
            "ORDER BY d.lastOpenedAt DESC",
    )
    /**
     * The LEFT JOIN keeps documents that have no position row, and for those pageIndex and
     * pageOffset are null. Room re-emits the list when either table changes.
     */
    fun library(): Flow<List<LibraryRow>>

    @Query("SELECT * FROM documents")
    suspend fun all(): List<DocumentEntity>

    @Query("SELECT * FROM documents WHERE id = :id")
    suspend fun get(id: String): DocumentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: DocumentEntity)

    /**
     * An unknown id matches no row and changes nothing. Neither update inserts a row.
     */
    @Query("UPDATE documents SET lastOpenedAt = :at WHERE id = :id")
    suspend fun touch(id: String, at: Long)

    @Query("UPDATE documents SET readingMode = :mode WHERE id = :id")
    suspend fun setReadingMode(id: String, mode: String)
}

/*
 * Room row for one library document, keyed by id, with a free-form reading mode and format stored
 * as strings.
 */
package io.github.lanleno.reader.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "documents")
data class DocumentEntity(
    @PrimaryKey val id: String,
    val title: String,
    val localPath: String,
    val sizeBytes: Long,
    val pageCount: Int,
    val lastOpenedAt: Long,
    val readingMode: String = "PAGES",
    /** Source format of the document. */
    val format: String = "PDF",
)

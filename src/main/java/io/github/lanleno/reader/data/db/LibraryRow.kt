package io.github.lanleno.reader.data.db

/** Library-grid projection: a document joined with its current position (if any). */
data class LibraryRow(
    val id: String,
    val title: String,
    val pageCount: Int,
    val lastOpenedAt: Long,
    val pageIndex: Int?,
    val pageOffset: Float?,
    val format: String,
)

package io.github.lanleno.reader.sync

/** One entry of the server's library. */
data class RemoteDocument(
    val documentId: String,
    val title: String,
    val format: String,
    val sizeBytes: Long,
    val pageCount: Int,
    val hasFile: Boolean,
    val addedAt: Long,
    val removedAt: Long? = null,
)

/*
 * Contract for pushing one reading position and fetching one back by document id.
 */
package io.github.lanleno.reader.sync

import io.github.lanleno.reader.model.ReadingPosition

/**
 * The server side of reading-position sync, as the engine needs it.
 */
interface SyncApi {
    @Throws(SyncUnavailableException::class)
    suspend fun put(position: ReadingPosition): ReadingPosition

    suspend fun get(documentId: String): ReadingPosition?
}

/*
 * Gives transaction blocks row lookup by document id and row writes.
 */
package io.github.lanleno.reader.data

/**
 * Operations available inside a [PositionStore.transaction].
 */
interface PositionTx {
    suspend fun get(documentId: String): StoredPosition?
    suspend fun put(stored: StoredPosition)
}

/*
 * Keeps positions in a state-flow map keyed by document id. Writes run through one shared
 * transaction object under the mutex, while observe, pending and maxHlc read the current snapshot
 * without locking.
 */
package io.github.lanleno.reader.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [PositionStore]. [transaction] serialises writers with a mutex so
 * that a read followed by a write inside one transaction is atomic.
 */
class InMemoryPositionStore : PositionStore {

    private val mutex = Mutex()
    private val rows = MutableStateFlow<Map<String, StoredPosition>>(emptyMap())

    private val tx = object : PositionTx {
        override suspend fun get(documentId: String): StoredPosition? = rows.value[documentId]
        override suspend fun put(stored: StoredPosition) {
            // Builds a new map instead of mutating the old one, so the state flow emits; a row
            // with the same id is overwritten.
            rows.value = rows.value + (stored.position.documentId to stored)
        }
    }

    override suspend fun <T> transaction(block: suspend PositionTx.() -> T): T =
        mutex.withLock { tx.block() }

    /**
     * Emits only when this document's row changes, not on writes to other ids.
     */
    override fun observe(documentId: String): Flow<StoredPosition?> =
        rows.map { it[documentId] }.distinctUntilChanged()

    override suspend fun pending(): List<StoredPosition> =
        rows.value.values.filter { it.pendingSync }

    override suspend fun maxHlc(): Long =
        rows.value.values.maxOfOrNull { it.position.stamp.hlc } ?: 0L
}

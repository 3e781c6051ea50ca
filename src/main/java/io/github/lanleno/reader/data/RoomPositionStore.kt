/*
 * Persists reading positions through the Room DAO, converting entities to StoredPosition on reads
 * and back on writes. Callers read or write one document inside transaction, which runs their
 * block against a shared PositionTx within one Room transaction; observe streams one document's
 * changes.
 */
package io.github.lanleno.reader.data

import androidx.room.withTransaction
import io.github.lanleno.reader.data.db.AppDatabase
import io.github.lanleno.reader.data.db.PositionDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * [PositionStore] backed by the Room [PositionDao].
 *
 * Owns the Entity↔model translation in one place. [transaction] runs the
 * block inside a Room transaction, handing it a [PositionTx] over the DAO.
 */
class RoomPositionStore(private val db: AppDatabase) : PositionStore {

    private val dao = db.positions()

    /**
     * Reused by every transaction call; it keeps no state and only forwards to the DAO with
     * conversion.
     */
    private val tx = object : PositionTx {
        override suspend fun get(documentId: String): StoredPosition? =
            dao.get(documentId)?.toStored()
        override suspend fun put(stored: StoredPosition) =
            dao.put(stored.toEntity())
    }

    override suspend fun <T> transaction(block: suspend PositionTx.() -> T): T =
        db.withTransaction {
            tx.block()
        }

    /**
     * Room re-runs the query on any table change, so distinctUntilChanged drops emissions equal to
     * the previous one.
     */
    override fun observe(documentId: String): Flow<StoredPosition?> =
        dao.observe(documentId)
            .map { it?.toStored() }
            .distinctUntilChanged()

    override suspend fun pending(): List<StoredPosition> =
        dao.pending().map { it.toStored() }

    override suspend fun maxHlc(): Long = dao.maxHlc() ?: 0L
}

/*
 * Keeps one reading position per document in a PositionStore, stamping local writes with a hybrid
 * clock and this device's id and reconciling incoming remote positions against the stored one.
 * Both write paths call readyClock first, then read the current row, compare with isNewerThan and
 * write inside one store transaction. Local writes are stored with pendingSync true and fire
 * onPendingChange; adopted remote positions are stored clean, and pending returns what still
 * awaits upload.
 */
package io.github.lanleno.reader.data

import io.github.lanleno.reader.model.HybridClock
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Entry point for reading positions, holding the sync-relevant rules (stamping, merge, pending).
 *
 * Responsibilities:
 *  - [saveLocal]: a position the user just produced. Stamps it with this device and a fresh clock,
 *    then stores it only if it is newer than what is already stored — so a stale local write cannot
 *    clobber a remote one that arrived while the user was reading.
 *  - [mergeRemote]: a position that arrived from the sync backend. Folds its clock into ours, then
 *    keeps whichever of the two is newer. Never "local wins by default"; if the remote one is newer
 *    it is adopted and the local row is marked clean.
 */
class ReadingPositionRepository(
    private val store: PositionStore,
    private val clock: HybridClock,
    val deviceId: String,
    private val onPendingChange: () -> Unit = {},
) {
    // Lazy startup reconcile: the first operation folds the store's max HLC into the clock (once), so
    // a clock behind persisted data self-corrects before anything is stamped.
    private var clockReady = false
    // Serializes the one-time clock reconcile; clockReady is a plain var that is read outside the
    // lock as a fast path once setup is done.
    private val clockInit = Mutex()

    private suspend fun readyClock(): HybridClock {
        if (!clockReady) {
            clockInit.withLock {
                // Checked again under the lock so a coroutine that waited behind the first one
                // does not observe maxHlc a second time.
                if (!clockReady) {
                    clock.observe(store.maxHlc())
                    clockReady = true
                }
            }
        }
        return clock
    }

    /** The stored position without its sync bookkeeping — what a reader restores from. */
    suspend fun load(documentId: String): ReadingPosition? =
        store.transaction { get(documentId) }?.position

    // Maps each emission of the store's flow to the bare position, emitting null while the
    // document has no row.
    fun observe(documentId: String): Flow<ReadingPosition?> =
        store.observe(documentId).map { it?.position }

    /** Records a position the user produced on this device. Returns it as stamped. */
    suspend fun saveLocal(position: ReadingPosition): ReadingPosition {
        val stamped = position.copy(stamp = Stamp(readyClock().now(), deviceId))
        val written = store.transaction {
            val current = get(stamped.documentId)
            // When the stored position wins, nothing is written, but stamped is still returned, so
            // the result alone does not show whether it was kept.
            if (stamped.isNewerThan(current?.position)) {
                put(StoredPosition(stamped, pendingSync = true))
                true
            } else {
                false
            }
        }
        // Fires only after the transaction returns and only for a real write, so a rejected stale
        // save signals no new pending work.
        if (written) onPendingChange()
        return stamped
    }

    /**
     * Records a position received from the sync backend. Returns the position that is now current for
     * the document, which is [remote] if it was newer and the existing local one otherwise.
     */
    suspend fun mergeRemote(remote: ReadingPosition): ReadingPosition =
        // Observe the remote clock first, so anything stamped after this reading sorts after it.
        readyClock().observe(remote.stamp.hlc)
        .let { store.transaction {
            val current = get(remote.documentId)
            // A missing row takes the remote position outright, with no stamp comparison.
            if (current == null || remote.isNewerThan(current.position)) {
                put(StoredPosition(remote, pendingSync = false))
                remote
            } else {
                // We already have the remote state or something newer (e.g. the echo of our own write,
                // or a local position that won while offline). Clear the pending flag when they are the
                // same record — that is the synced echo confirming an upload.
                if (current.position.stamp == remote.stamp && current.pendingSync) {
                    put(current.copy(pendingSync = false))
                }
                // Returning the stored position instead of remote lets the caller see which record
                // actually won.
                current.position
            }
        } }

    /** Everything written locally that has not yet reached the backend. */
    suspend fun pending(): List<ReadingPosition> = store.pending().map { it.position }
}

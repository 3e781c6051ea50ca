/*
 * Moves reading positions between the local repository and a SyncApi, and does nothing when there
 * is no api or no signed-in session. Pushes run one at a time and merge each position the server
 * returns; a pull merges the fetched position. An unauthorized error calls onUnauthorized on both
 * paths.
 */
package io.github.lanleno.reader.sync

import io.github.lanleno.reader.account.AccountSession
import io.github.lanleno.reader.data.ReadingPositionRepository
import io.github.lanleno.reader.model.ReadingPosition
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pushes every pending position to the server and pulls the server's copy into the local store.
 */
class SyncEngine(
    private val repository: ReadingPositionRepository,
    private val api: SyncApi?,
    private val session: AccountSession,
    private val onUnauthorized: () -> Unit = {},
) {
    // Serializes pushPending, so two concurrent flushes never walk the pending list at the same
    // time.
    private val pushLock = Mutex()

    val isEnabled: Boolean get() = api != null && session.isSignedIn

    /**
     * Push pending positions upward and merge the server's answer back. Returns false only on a [SyncUnavailableException] —
     * true on full success, an auth failure, or the engine being disabled. The auth case is reported through [onUnauthorized] instead.
     */
    suspend fun pushPending(): Boolean {
        if (!isEnabled) return true
        return pushLock.withLock {
            var transientFailure = false
            for (position in repository.pending()) {
                try {
                    // The !! relies on the isEnabled check above; the position the server returns,
                    // not the one sent, is what gets merged.
                    val canonical = api!!.put(position)
                    repository.mergeRemote(canonical)
                } catch (_: UnauthorizedException) {
                    // Session ended mid-flush; stop pushing this cycle.
                    onUnauthorized()
                    // Positions after this one stay unsent this cycle, yet the result is still
                    // true.
                    return@withLock true
                } catch (_: SyncUnavailableException) {
                    transientFailure = true // keep going; report the failure at the end
                }
            }
            // Example: with three pending positions where only the second is unreachable, the
            // first and third are merged and the result is false.
            !transientFailure
        }
    }

    /** Pull the server's position for [documentId] into the local store. Returns it, or null when unsigned-in, absent, or unreachable. */
    suspend fun pull(documentId: String): ReadingPosition? {
        if (!isEnabled) return null
        val remote = try {
            api!!.get(documentId)
        } catch (_: UnauthorizedException) {
            onUnauthorized()
            return null
        } catch (_: SyncUnavailableException) {
            return null
        } ?: return null
        // Reached only when get returned a position; a null result and every caught failure return
        // null before any merge.
        repository.mergeRemote(remote)
        return remote
    }
}

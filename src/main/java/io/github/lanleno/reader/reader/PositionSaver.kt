/*
 * Debounces reading-position saves: the latest submitted place is written once the reader has
 * been still for a quiet interval (or after a cap, while scrolling never stops), at once on flush,
 * and never when storage already holds the same place.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.model.ReadingPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PositionSaver(
    private val scope: CoroutineScope,
    private val save: suspend (ReadingPosition) -> ReadingPosition,
    private val now: () -> Long,
) {
    /** Submitted and not yet written. */
    private var latest: ReadingPosition? = null

    /** When the oldest unwritten submit arrived. */
    private var waitingSince = 0L

    /** What storage holds, as far as this saver knows. */
    private var stored: ReadingPosition? = null
    private var pending: Job? = null
    private val writing = Mutex()

    /** Keeps [position] and writes it after [QUIET_MS] without another submit. */
    fun submit(position: ReadingPosition) {
        if (latest == null) waitingSince = now()
        latest = position
        pending?.cancel()
        // Never let a stream of submits hold a save back for longer than MAX_WAIT_MS.
        val wait = (waitingSince + MAX_WAIT_MS - now()).coerceIn(0, QUIET_MS)
        pending = scope.launch { submitAfterDelay(wait) }
    }

    /** Storage already holds [position] (null: nothing), so that place needs no write. */
    fun markStored(position: ReadingPosition?) {
        stored = position
    }

    /** Writes the latest submitted position now instead of after the wait. */
    fun flush() {
        pending?.cancel()
        pending = null
        scope.launch { write() }
    }

    suspend fun write() = writing.withLock {
        val position = latest ?: return@withLock
        latest = null
        if (!position.samePlaceAs(stored)) stored = save(position)
    }

    private companion object {
        const val QUIET_MS = 1_500L
        const val MAX_WAIT_MS = 5_000L
    }
}

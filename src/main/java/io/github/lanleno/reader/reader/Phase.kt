/*
 * Models the reader's states; Restoring carries a token, an optional target position, and the
 * reason that started it: initial, remote, relayout or user.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.model.ReadingPosition

/** Where the reader is: loading, restoring a position, reading, or failed. */
sealed interface Phase {
    data class Restoring(val token: Int, val target: ReadingPosition?, val reason: Reason) : Phase

    data object Reading : Phase
    data object Loading : Phase

    data class Failed(val message: String) : Phase

    enum class Reason {
        INITIAL,
        REMOTE,
        RELAYOUT,
        USER,
    }
}

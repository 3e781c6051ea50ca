/*
 * Waits `wait` milliseconds with coroutine `delay`, then calls `write`; if the coroutine is
 * cancelled during the wait, `write` is skipped.
 */
package io.github.lanleno.reader.reader

import kotlinx.coroutines.delay

suspend fun PositionSaver.submitAfterDelay(wait: Long) {
    delay(wait)
    write()
}

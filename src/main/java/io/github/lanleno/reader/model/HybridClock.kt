/*
 * Issues strictly increasing timestamps that follow the wall clock when it moves ahead and
 * otherwise step one past the last value issued or observed. All three methods synchronize on the
 * instance.
 */
package io.github.lanleno.reader.model

/**
 * Hybrid-logical clock for ordering records without trusting device wall clocks to agree.
 * The stamp is `max(wallClock, last + 1)`: it tracks real time when clocks behave, but a
 * device whose clock is skewed backwards (or that writes twice in one millisecond) still gets a
 * later-ordered stamp. Feed it remote stamps via [observe] when merging.
 */
class HybridClock(
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    initial: Long = 0L,
) {
    private var last = initial

    @Synchronized
    fun now(): Long {
        // For example, if last is 1000 and the wall clock reads 990, the stamp becomes 1001.
        last = maxOf(wallClock(), last + 1)
        return last
    }

    @Synchronized
    fun observe(remote: Long) {
        if (remote > last) last = remote
    }

    @Synchronized
    fun peek(): Long = last
}

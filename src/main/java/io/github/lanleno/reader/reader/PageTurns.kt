/*
 * Tracks the shown page and at most one in-progress turn, whose amount is driven by drags or an
 * animation. A caller begins a turn, feeds it drag amounts, then releases it; a tap begins a turn
 * and settles it at once. Settling animates the amount toward 1 or 0, then ends the turn, which
 * moves current to the target only when the turn is committing. Starting a new turn or showing a
 * page first finishes any earlier turn instantly.
 */
package io.github.lanleno.reader.reader

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The current page and at most one in-flight turn. A turn's direction and axis are fixed when it
 * begins.
 */
class PageTurns {

    var current by mutableIntStateOf(0)
        private set

    /**
     * Must be set before turning: with 0, every begin returns null and show clamps to page 0.
     */
    var count = 0

    /**
     * Called with the new page after a committed turn or a jump, but not after show.
     */
    var onTurned: (Int) -> Unit = {}

    var turn: Turn? by mutableStateOf(null)
        private set

    private var settling: Job? = null

    fun begin(forward: Boolean, horizontal: Boolean): Turn? {
        finishNow()
        val target = current + if (forward) 1 else -1
        // Returns null at either end; for example, going back from page 0 targets -1.
        if (target !in 0 until count) return null
        return Turn(target, forward, horizontal).also { turn = it }
    }

    fun drag(t: Turn, amount: Float) {
        // A turn that has already ended is ignored, so its late drags change nothing.
        if (turn === t) t.amount = amount.coerceIn(0f, 1f)
    }

    /** Settles it from wherever the finger left it: onto the target if committed, back otherwise. */
    fun release(scope: CoroutineScope, t: Turn, commit: Boolean) {
        settle(scope, t, commit)
    }

    fun tap(scope: CoroutineScope, forward: Boolean) {
        val t = begin(forward, horizontal = true) ?: return
        settle(scope, t, commit = true)
    }

    fun show(page: Int) {
        finishNow()
        current = page.coerceIn(0, (count - 1).coerceAtLeast(0))
    }

    fun jump(page: Int) {
        show(page)
        onTurned(current)
    }

    private fun settle(scope: CoroutineScope, t: Turn, commit: Boolean) {
        if (turn !== t) return
        t.committing = commit
        val target = if (commit) 1f else 0f
        // Duration scales with the distance left to travel, with a floor.
        val millis = (TURN_MS * abs(target - t.amount)).toInt().coerceAtLeast(MIN_SETTLE_MS)
        settling = scope.launch {
            try {
                animate(t.amount, target, animationSpec = tween(millis, easing = turnEasing)) { v, _ ->
                    t.amount = v
                }
            } finally {
                // This runs in finally so that a cancelled animation still ends its turn.
                end(t)
            }
        }
    }

    /** Ends any in-flight turn at once and cancels its settling. */
    private fun finishNow() {
        val t = turn ?: return
        // The turn ends before the job is cancelled, so the cancelled job's own end call finds
        // another turn and returns early.
        end(t)
        settling?.cancel()
        settling = null
    }

    internal fun end(t: Turn) {
        if (turn !== t) return // the animation outlived it; someone else's turn now
        turn = null
        if (t.committing) {
            current = t.target
            onTurned(current)
        }
    }

    class Turn(
        val target: Int,
        val forward: Boolean,
        val horizontal: Boolean,
    ) {
        var amount by mutableFloatStateOf(0f) // 0 = not moved, 1 = arrived
        internal var committing = false
    }

    private companion object {
        /** Easing for settling turns. */
        val turnEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

        /** Full-distance settle. A small slip completes in proportion to the travel left. */
        const val TURN_MS = 280

        /** Shortest settle duration. */
        const val MIN_SETTLE_MS = 90
    }
}

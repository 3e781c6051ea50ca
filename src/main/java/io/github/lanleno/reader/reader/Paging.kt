/*
 * Draws an animated page turn and turns touch input into turn commands, all driven by a shared
 * PageTurns object. The gesture modifier starts a turn through turns.begin, feeds drag progress
 * into turns.drag and settles it with turns.release, or asks for a full turn with turns.tap. On
 * each frame drawTurn reads turns.turn and turns.current back to place the fold. The helpers along
 * and span let one piece of geometry serve both horizontal and vertical travel. readerTaps is a
 * separate tap detector that only watches events and never consumes them, so other handlers still
 * see every event.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * Fling speed threshold for settling a released drag. It is turned into pixels per second with
 * toPx and compared with the tracker's velocity.
 */
private val FLING = 350.dp

/**
 * Page-turn animation. With no turn in progress only the current page is
 * drawn. During a turn the page being uncovered is drawn in full, the page
 * being turned is clipped to the part that has not yet folded, and its folded
 * part is drawn mirrored about the fold line with a paper wash and shading.
 *
 * Everything is computed along the turn's travel axis (forward resolved), so
 * the draw code never needs to know about text direction.
 */
fun DrawScope.drawTurn(
    turns: PageTurns,
    // The page-surface colour, laid translucently over the folded-back part.
    paper: Color,
    // Paints page [index].
    drawPage: DrawScope.(index: Int) -> Unit,
) {
    val turn = turns.turn
    if (turn == null) {
        drawPage(turns.current)
        return
    }

    // A backward turn swaps the roles, so the incoming target page is the one that folds over the
    // current page. At turn.amount 0 its amount is 1, gone is 0, and only the current page shows.
    val bottom = if (turn.forward) turns.current else turn.target
    val top = if (turn.forward) turn.target else turns.current
    // `amount` runs 0→1 either way.
    val amount = if (turn.forward) turn.amount else 1f - turn.amount

    val horizontal = turn.horizontal
    val extent = if (horizontal) size.width else size.height
    // Where the fold has reached along the travel axis (extent = start, 0 = done).
    val gone = extent * (1f - amount)
    // Where the outer edge of the folded-back part lies; it travels twice as fast as the fold.
    val fold = extent * (1f - 2f * amount)
    // The value is 0 at both ends of the turn and 1 at amount 0.5, so the shadows and shading are
    // strongest mid-turn and fade out as the turn starts and finishes.
    val progress = (sin(amount * PI)).toFloat()
    drawPage(top)

    // Shadow cast past the fold onto the page being uncovered.
    val shadowWidth = 48.dp.toPx() * (0.4f + progress)
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(
                Color.Black.copy(alpha = 0.32f * progress),
                Color.Transparent,
            ),
            start = along(horizontal, gone),
            end = along(horizontal, gone + shadowWidth),
        ),
        topLeft = along(horizontal, gone),
        size = span(horizontal, shadowWidth),
    )

    // The turning page, clipped to the part that has not folded yet.
    val revealW = if (horizontal) gone else size.width
    val revealH = if (horizontal) size.height else gone
    // The uncovered page is already drawn underneath. Clipping the turning page to [0, gone]
    // leaves the uncovered page and its shadow visible only beyond the fold.
    clipRect(right = revealW, bottom = revealH) { drawPage(bottom) }

    // Once the folded part has swung fully past the start edge there is nothing more to draw.
    if (fold <= -extent) return

    // Shadow under the folded part's outer edge.
    val pullShadowWidth = 18.dp.toPx() * (0.5f + progress)
    // When amount is above 0.5, fold is negative and the outer edge lies off-screen, so there is
    // no edge shadow to draw.
    val shadowEnd = fold.coerceAtLeast(0f)
    if (shadowEnd > 0f) {
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.22f * progress)),
                start = along(horizontal, shadowEnd - pullShadowWidth),
                end = along(horizontal, shadowEnd),
            ),
            topLeft = along(horizontal, shadowEnd - pullShadowWidth),
            size = span(horizontal, pullShadowWidth),
        )
    }

    // The folded part occupies the region between its outer edge (`fold`) and
    // the fold line (`gone`).
    val frontW = if (horizontal) gone else size.width
    val frontH = if (horizontal) size.height else gone
    val clipLeft = if (horizontal) max(0f, fold) else 0f
    val clipTop = if (horizontal) 0f else max(0f, fold)
    clipRect(left = clipLeft, top = clipTop, right = frontW, bottom = frontH) {
        // Example on a 1000 px wide page at amount 0.25: gone is 750 and fold is 500. Mirroring
        // about 750 maps the page's [750, 1000] onto [500, 750], and the clip keeps exactly that
        // band. At amount 0.75, gone is 250 and fold is -500, so the clip starts at 0 and cuts off
        // the overhang.
        withTransform({
            // Mirror about the fold line so the back of the page lands on the folded region.
            if (horizontal) scale(-1f, 1f, pivot = Offset(gone, 0f))
            else scale(1f, -1f, pivot = Offset(0f, gone))
        }) { drawPage(bottom) }

        // Wash the mirrored page with paper so it reads as the back of the sheet.
        drawRect(color = paper.copy(alpha = 0.86f))

        // Shade the back of the sheet, darkest at the fold line.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.10f),
                    Color.Black.copy(alpha = 0.06f),
                    Color.Black.copy(alpha = 0.20f * (0.5f + progress)),
                ),
                start = along(horizontal, fold),
                end = along(horizontal, gone),
            ),
        )
    }
}

/**
 * Point at distance `at` along the travel axis, on the top or left edge.
 */
private fun DrawScope.along(horizontal: Boolean, at: Float): Offset =
    if (horizontal) Offset(at, 0f) else Offset(0f, at)

/**
 * Band `length` deep along the travel axis that spans the whole other dimension.
 */
private fun DrawScope.span(horizontal: Boolean, length: Float): Size =
    if (horizontal) Size(length, size.height) else Size(size.width, length)

/**
 * Drives drag-to-turn (follows the finger; lets go with velocity) and
 * tap-to-turn. Every drag resolves to a forward/backward turn and a drag
 * progress measured toward it, so the controller never deals in screen
 * coordinates or text direction.
 */
fun Modifier.pageGestures(
    turns: PageTurns,
    scope: CoroutineScope,
    controlsShown: () -> Boolean,
    onMenuTap: () -> Unit,
): Modifier = pointerInput(turns) {
    // Each gesture starts with fresh state. horizontal, dragging and turn are set at most once,
    // when the finger first leaves touch slop.
    awaitEachGesture {
        val down = awaitFirstDown()
        val slop = viewConfiguration.touchSlop
        val velocity = VelocityTracker()
        velocity.addPosition(down.uptimeMillis, down.position)
        var horizontal = true
        var up: PointerInputChange? = null
        var multiTouch = false
        var dragging = false
        var turn: PageTurns.Turn? = null

        try {
            while (true) {
                val event = awaitPointerEvent()
                // With a second finger down this gesture never starts a turn.
                if (event.changes.size > 1) multiTouch = true
                // If the tracked pointer is gone, the loop ends with up still null. The finally
                // block then settles any turn without committing, and no tap is handled.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                velocity.addPosition(change.uptimeMillis, change.position)
                val drag = change.position - down.position

                if (!dragging) {
                    if (abs(drag.x) > slop || abs(drag.y) > slop) {
                        dragging = true
                        if (!multiTouch) {
                            // The axis with the larger movement wins, and a tie counts as
                            // horizontal. Movement toward negative x or y (left or up) starts a
                            // forward turn. A multi-finger drag still sets dragging, which also
                            // rules out a tap later.
                            horizontal = abs(drag.x) >= abs(drag.y)
                            if (controlsShown()) onMenuTap()
                            // Resolved once from the drag's initial direction; it
                            // stays put even if the finger swings back across.
                            turn = turns.begin(
                                if (horizontal) drag.x < 0 else drag.y < 0,
                                horizontal,
                            )
                        }
                    }
                }
                val t = turn
                if (t != null) {
                    change.consume()
                    // Progress is the drag as a fraction of the page size, signed toward the turn.
                    // For example, a forward turn dragged -300 px on a 1000 px wide page gives raw
                    // -0.3, which is passed on as 0.3.
                    val raw = if (horizontal) drag.x / size.width else drag.y / size.height
                    // Dragging toward the turn's direction always advances progress.
                    turns.drag(t, if (t.forward) -raw else raw)
                }
                // Only a finger lift counts as a release. Only a release lets the turn commit and
                // lets the press count as a tap.
                if (!change.pressed) {
                    up = change
                    break
                }
            }
        } finally {
            // Settle a started turn even if the gesture is cancelled; it only commits on a real release.
            val t = turn
            if (t != null) {
                // Commit needs a real release and either a fling toward the turn faster than
                // FLING, or progress past 0.3 without a fling away faster than FLING. For example,
                // at amount 0.4 a slow drift backward still commits, but a fast flick backward
                // cancels the turn.
                val v = velocity.calculateVelocity()
                val along = if (horizontal) v.x else v.y
                val towardTurn = if (t.forward) -along else along
                val threshold = FLING.toPx()
                turns.release(scope, t, commit = up != null && (towardTurn > threshold ||
                    (towardTurn >= -threshold && t.amount > 0.3f)))
            }
        }

        // A cancelled or lost pointer produces no tap.
        val released = up ?: return@awaitEachGesture
        // A still, single-finger press released before the long-press timeout is a tap.
        if (turn == null && !dragging && !multiTouch) {
            // A press held at least as long as the long-press timeout is ignored rather than
            // treated as a tap.
            if (released.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
                return@awaitEachGesture
            }
            when {
                // While controls are shown, a tap anywhere goes to onMenuTap, not to page turning.
                controlsShown() -> onMenuTap()
                // Tap zones are thirds of the width, measured by x whatever the turn axis. On a
                // 900 px wide view, x below 300 turns backward, x above 600 turns forward, and the
                // middle goes to onMenuTap.
                down.position.x < size.width / 3f -> turns.tap(scope, forward = false)
                down.position.x > size.width * 2f / 3f -> turns.tap(scope, forward = true)
                else -> onMenuTap()
            }
        }
    }
}

/**
 * Single-tap detection that does not consume the pointer stream, so other
 * pointer-input handlers such as text selection still see every event.
 *
 * It listens in the Initial pass and fires [onTap] only for a single-finger
 * press that stays within touch slop and is released before the long-press
 * timeout.
 *
 * [toolbar] is the text toolbar; while it is shown a tap does not call [onTap].
 */
fun Modifier.readerTaps(
    toolbar: TextToolbar?,
    onTap: () -> Unit,
): Modifier = pointerInput(toolbar) {
    awaitEachGesture {
        // Listening in the Initial pass with requireUnconsumed set to false means the detector
        // sees the press even when a child handler such as text selection takes it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // The toolbar state is read once, at the moment of touch-down. A toolbar that was showing
        // then suppresses the tap even if it hides before release.
        val selecting = toolbar?.status == TextToolbarStatus.Shown
        val slop = viewConfiguration.touchSlop
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Any second finger means this is not a tap.
            if (event.changes.size > 1) return@awaitEachGesture
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            // Any movement beyond touch slop, in any direction, ends tap detection for this
            // gesture.
            if ((change.position - down.position).getDistance() > slop) return@awaitEachGesture
            // Release before the long-press timeout calls onTap only if the toolbar was not shown
            // at touch-down. The gesture ends after this either way.
            if (!change.pressed) {
                val quickly = change.uptimeMillis - down.uptimeMillis <
                    viewConfiguration.longPressTimeoutMillis
                if (quickly && !selecting) onTap()
                return@awaitEachGesture
            }
        }
    }
}

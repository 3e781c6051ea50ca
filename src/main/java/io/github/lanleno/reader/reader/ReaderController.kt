/*
 * Turns the view's reports and the user's commands into a single StateFlow of reader state, and
 * persists reading positions through a debounced saver. Every viewport move starts in
 * beginRestore, which bumps a token and publishes a Restoring phase. The view then calls
 * onRestoreApplied with that token, which records where it landed and returns the phase to
 * Reading. start must run first: it loads the document, sets pageCount, picks the starting
 * position and passes any synced position to onRemote. The fields userMoved, initialRestoreDone,
 * restoredFrom and current are shared by all these paths and decide whether a remote position
 * moves the viewport or only raises a notice.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.data.ReadingPositionRepository
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import io.github.lanleno.reader.sync.SyncEngine
import io.github.lanleno.reader.telemetry.RestoreTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Everything the reader does that isn't drawing pixels. Holds the open document, decides *when* to
 * move the viewport, gathers competing sources of position (local and remote) into one decision, and
 * debounces saves. The Composable is left with reporting what the user did and what the screen
 * currently shows.
 *
 * ## Contract with the view
 *
 * The view may move the document viewport **only in response to an order from [state]**. If the view
 * moves on its own, it reports that move back through [onScrolled] and through nothing else.
 *
 * Every restore begins with a move the controller asked for ([Phase.Restoring]), the view does it, and the
 * view confirms with the token through [onRestoreApplied]. Only then does the controller decide what the
 * screen is now showing:
 *
 * ```
 *   start ──▸ Restoring(INITIAL) ──applied──▸ Reading
 *   Reading ──relayout──▸ Restoring(RELAYOUT)──applied──▸ Reading
 *   Reading ──other device, and you haven't scrolled──▸ Restoring(REMOTE) ──applied──▸ Reading + notice
 *   Reading ──other device, and you have scrolled──▸ Reading + notice   (nothing moves)
 *   any ──jump──▸ Restoring(USER) ──applied──▸ Reading
 * ```
 */
class ReaderController(
    private val documentId: String,
    private val loadDocument: suspend () -> LoadedDocument,
    private val positions: ReadingPositionRepository,
    private val sync: SyncEngine,
    private val telemetry: RestoreTelemetry,
    private val scope: CoroutineScope,
    /** Scope the position saves run in. */
    private val saveScope: CoroutineScope,
    private val now: () -> Long,
    /**
     * How long first open waits for a remote position when there is no local one, before restoring
     * without a target.
     */
    private val firstOpenRemoteWaitMs: Long = 1_500,
) {

    /**
     * Written only by this class; the view reads it through state.
     */
    private val _state = MutableStateFlow(ReaderUiState())
    val state: StateFlow<ReaderUiState> = _state.asStateFlow()

    /**
     * Debounced positions go to positions.saveLocal in saveScope. onRemote's direct save does not
     * use this saver.
     */
    private val saver = PositionSaver(saveScope, positions::saveLocal, now = now)

    /**
     * Zero until start has loaded the document. goToPage uses this to refuse jumps before then.
     */
    internal var pageCount = 0
    /**
     * Increments on every beginRestore, so each Restoring phase has its own token and late
     * confirmations can be told apart.
     */
    private var token = 0

    /** The position the view is known to be showing. */
    private var current: ReadingPosition? = null

    /** The layout the most recent restore was applied at. */
    private var appliedLayout: LayoutKey? = null

    /** The position this visit resumed from, or the latest remote one applied since. */
    private var restoredFrom: ReadingPosition? = null

    /** Whether the viewport has been placed deliberately since the screen opened. */
    private var userMoved = false

    /** True once the initial restore has been applied. */
    private var initialRestoreDone = false

    /**
     * Loads the document, then restores the local position, or on first open waits briefly for the
     * remote one. A remote position that arrives later is handed to [onRemote].
     */
    fun start() {
        scope.launch {
            val loaded = try {
                loadDocument()
            } catch (t: Exception) {
                // A failed load ends start here, and the phase never leaves Failed. A null
                // exception message falls back to a fixed text.
                _state.update { it.copy(phase = Phase.Failed(t.message ?: "Couldn't open document")) }
                return@launch
            }
            // Set before the validFor calls below, because they check against this count.
            pageCount = loaded.document.pageCount
            _state.update {
                it.copy(
                    title = loaded.title,
                    document = loaded.document,
                    mode = loaded.mode,
                    textScale = loaded.textScale,
                )
            }
            val local = positions.load(documentId)?.validFor(pageCount)
            // The pull starts at once and runs in parallel, even when a local position exists, so
            // a newer remote position can still be offered later.
            val pull = scope.async { sync.pull(documentId)?.validFor(pageCount) }
            val knownPlace = local
                ?: if (sync.isEnabled) withTimeoutOrNull(firstOpenRemoteWaitMs) { pull.await() } else null
            restoredFrom = knownPlace
            beginRestore(knownPlace, Phase.Reason.INITIAL)
            // This waits for the pull with no timeout. If the result arrives after a null initial
            // target, onRemote can restart the INITIAL restore while it is still pending.
            pull.await()?.let(::onRemote)
        }
    }

    /**
     * The viewport changed under us.
     *
     * We send it to where it *was*, by page and offset rather than pixels.
     */
    fun onLayout(key: LayoutKey) {
        // Layout changes during a restore are ignored, because that restore will report its own
        // layout.
        if (_state.value.phase !is Phase.Reading) return
        if (key == appliedLayout) return
        // Restores to the last known page and offset. For example, rotation produces a new
        // LayoutKey and brings the reader back to the same page rather than the same pixels.
        beginRestore(current, Phase.Reason.RELAYOUT)
    }

    /** Report back that [layout] has been applied. Meaningless any other time, and rejected if stale. */
    fun onRestoreApplied(
        token: Int,
        layout: LayoutKey,
        pageIndex: Int,
        pageOffset: Float,
        horizontalOffset: Float,
        atEnd: Boolean,
    ) {
        // Outside a restore there is nothing to confirm, so the call is dropped.
        val restoring = _state.value.phase as? Phase.Restoring ?: return
        if (restoring.token != token) return // an older restore is finishing after a newer one started
        // onScrolled accepts reports only for this layout from now on.
        appliedLayout = layout

        val target = restoring.target
        val landedAt = position(pageIndex, pageOffset, horizontalOffset)
        current = landedAt

        // A landing on another page is excused when the view reports atEnd. For example, with
        // target 40, a landing on page 0 records both a mismatch and an unexpected reset.
        if (target != null && landedAt.pageIndex != target.pageIndex && !atEnd) {
            telemetry.record(RestoreTelemetry.Event.RESTORE_MISMATCH, "target=${target.pageIndex} actual=${landedAt.pageIndex}")
            if (landedAt.pageIndex == 0) telemetry.record(RestoreTelemetry.Event.UNEXPECTED_RESET, "target=${target.pageIndex}")
        }

        var notice = _state.value.notice
        when (restoring.reason) {
            Phase.Reason.INITIAL -> {
                initialRestoreDone = true
                // Only INITIAL and REMOTE pass their target to markStored, since those targets
                // came from storage or sync rather than from the user.
                saver.markStored(target)
                when {
                    target == null -> telemetry.record(RestoreTelemetry.Event.FIRST_OPEN)
                    // The source is judged by comparing the stamp's device id with the
                    // repository's device id.
                    target.stamp.deviceId == positions.deviceId -> telemetry.record(RestoreTelemetry.Event.RESTORED_LOCAL)
                    else -> telemetry.record(RestoreTelemetry.Event.RESTORED_REMOTE)
                }
                // A restore to the start shows no Resumed notice.
                if (target != null && !target.isAtStart()) notice = Notice.Resumed(atPage = target.pageIndex)
            }
            Phase.Reason.REMOTE -> saver.markStored(target)
            // A jump or restart that replaced a pending initial restore ends that restore too.
            Phase.Reason.USER -> initialRestoreDone = true
            Phase.Reason.RELAYOUT -> Unit
        }
        // The page shown comes from where the view landed, not from the target. A notice set
        // before the restore, such as SyncedFromOtherDevice, is kept.
        _state.update { it.copy(phase = Phase.Reading, pageIndex = pageIndex, notice = notice) }
    }

    /**
     * The user scrolled.
     *
     * Ignored while a restore is in flight or for a layout other than the applied one: anything
     * reported then is the view catching up to us, not the user moving.
     */
    fun onScrolled(layout: LayoutKey, pageIndex: Int, pageOffset: Float, horizontalOffset: Float) {
        if (_state.value.phase !is Phase.Reading) return
        // Reports for an older layout are the view catching up after a relayout, not a user move.
        if (layout != appliedLayout) return
        val pos = position(pageIndex, pageOffset, horizontalOffset)
        // Repeated reports of the same place are dropped, so they neither set userMoved nor queue
        // a save.
        if (pos.samePlaceAs(current)) return
        current = pos
        userMoved = true
        if (_state.value.pageIndex != pageIndex) _state.update { it.copy(pageIndex = pageIndex) }
        saver.submit(pos)
    }

    fun setZoom(zoom: Float) {
        // Zoom is kept between 1 and 4, so 5 becomes 4 and 0.5 becomes 1.
        val clamped = zoom.coerceIn(ReadingPosition.MIN_ZOOM, ReadingPosition.MAX_ZOOM)
        if (clamped == _state.value.zoom) return
        _state.update { it.copy(zoom = clamped) }
        // If the view has not landed yet, current is null and only the state's zoom changes.
        current = current?.copy(zoom = clamped)
        // Zoom is part of the saved position, so once the initial restore is done it is saved too.
        if (initialRestoreDone) {
            userMoved = true
            current?.let(saver::submit)
        }
    }

    fun setMode(mode: ReadingMode) {
        if (mode == _state.value.mode) return
        // Mode and text scale are display settings only: they are neither saved nor part of a
        // position.
        _state.update { it.copy(mode = mode) }
    }

    fun setTextScale(scale: Float) {
        // The scale is clamped to the companion bounds, so 0.5 becomes 0.7.
        val clamped = scale.coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE)
        if (clamped == _state.value.textScale) return
        _state.update { it.copy(textScale = clamped) }
    }

    /**
     * User slider/button navigation.
     *
     * Ignored until the initial restore has been applied, so it cannot be overridden by that restore.
     * A jump is a position to remember, so it is saved.
     */
    fun goToPage(index: Int) {
        if (!initialRestoreDone || pageCount == 0) return
        // The index is clamped, so 12 in a 10-page document becomes page 9, at offset zero.
        val target = position(index.coerceIn(0, pageCount - 1), pageOffset = 0f, horizontalOffset = 0f)
        userMoved = true
        current = target
        saver.submit(target)
        beginRestore(target, Phase.Reason.USER)
        // The page is published right away, so the UI shows it before the view confirms the
        // restore.
        _state.update { it.copy(pageIndex = target.pageIndex) }
    }

    /**
     * Go back to the first page.
     *
     * The position is flushed right away rather than waiting out the debounce.
     */
    fun restartFromBeginning() {
        val start = position(0, 0f, 0f)
        // Marking the move as the user's means a later remote position only raises a notice.
        userMoved = true
        current = start
        telemetry.record(RestoreTelemetry.Event.USER_RESTART)
        saver.submit(start)
        saver.flush()
        beginRestore(start, Phase.Reason.USER)
        // Any resume or sync notice is cleared, since the user has chosen a place.
        _state.update { it.copy(notice = null) }
    }

    /**
     * Move to a point the user chose deliberately rather than drifted to.
     *
     * Same contract as [goToPage] — everything comes back through [onRestoreApplied] — but the position
     * is flushed after submit rather than waiting out the debounce.
     */
    fun jumpTo(target: ReadingPosition) {
        userMoved = true
        current = target
        saver.submit(target)
        saver.flush()
        beginRestore(target, Phase.Reason.USER)
        _state.update { it.copy(notice = null) }
    }

    fun dismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    fun flush() = saver.flush()

    /**
     * A remote position arrived for this book.
     *
     * Ignored unless it is newer than the one we resumed from and somewhere other than where we are.
     */
    private fun onRemote(remote: ReadingPosition) {
        val from = restoredFrom
        // Without restoredFrom, any remote position passes this check; otherwise it must be newer
        // than the one resumed from.
        if (from != null && !remote.isNewerThan(from)) return
        if (remote.samePlaceAs(current)) return

        if (!userMoved) {
            restoredFrom = remote
            // While the first restore is still pending, the remote target replaces it. The new
            // token makes the view's confirmation of the old restore stale.
            if (!initialRestoreDone && _state.value.phase is Phase.Restoring) {
                // Still deciding our own starting point, so this is part of the same decision.
                beginRestore(remote, Phase.Reason.INITIAL)
                return
            }
            telemetry.record(RestoreTelemetry.Event.REMOTE_APPLIED_LATE, "page=${remote.pageIndex}")
            _state.update { it.copy(notice = Notice.SyncedFromOtherDevice(remote.pageIndex)) }
            // The user has not moved yet, so the viewport follows the other device and the notice
            // explains why.
            beginRestore(remote, Phase.Reason.REMOTE)
        } else {
            // The user has moved since opening: keep the viewport where it is, save it locally, and
            // offer the remote position as a notice instead.
            current?.let {
                // This saves directly to the repository instead of through the debounced saver, so
                // the local place is stored right away.
                saveScope.launch { positions.saveLocal(it) }
            }
            // The remote position rides in the notice, so the user can choose it later, for
            // example through jumpTo.
            _state.update { it.copy(notice = Notice.OtherDeviceAvailable(remote)) }
        }
    }

    private fun beginRestore(target: ReadingPosition?, reason: Phase.Reason) {
        token++
        _state.update {
            it.copy(
                phase = Phase.Restoring(token, target, reason),
                // Restoring to a target also restores its zoom.
                zoom = target?.zoom ?: it.zoom,
            )
        }
    }

    /**
     * Positions built here take their zoom from the state and pageCount from the loaded document,
     * and carry the fixed UNSTAMPED stamp.
     */
    private fun position(pageIndex: Int, pageOffset: Float, horizontalOffset: Float) = ReadingPosition(
        documentId = documentId,
        pageIndex = pageIndex,
        pageOffset = pageOffset,
        horizontalOffset = horizontalOffset,
        zoom = _state.value.zoom,
        pageCount = pageCount,
        stamp = UNSTAMPED,
    )

    companion object {
        // Bounds for setTextScale.
        const val MIN_TEXT_SCALE = 0.7f
        const val MAX_TEXT_SCALE = 2.0f

        private val UNSTAMPED = Stamp(0L, "")
    }
}

/*
 * Tests ReaderController and PositionSaver with kotlinx test coroutines and no screen. The
 * controller is given an in-memory repository, a sync API whose pull can be held open with a
 * CompletableDeferred, a ten-page document that is never drawn, and virtual time as its clock.
 * Each test plays the view's part by hand, calling onRestoreApplied, onScrolled and onLayout, and
 * checks the phase, page and notice in the controller's state. The controller's coroutines run in
 * backgroundScope, so runCurrent or advanceTimeBy must be called before their effects show.
 */
package io.github.lanleno.reader.reader

import android.graphics.Bitmap
import io.github.lanleno.reader.account.AccountSession
import io.github.lanleno.reader.data.InMemoryPositionStore
import io.github.lanleno.reader.data.ReadingPositionRepository
import io.github.lanleno.reader.model.HybridClock
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import io.github.lanleno.reader.sync.SyncApi
import io.github.lanleno.reader.sync.SyncEngine
import io.github.lanleno.reader.telemetry.RestoreTelemetry
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules ReaderController and PositionSaver rest on, without a screen. */
class ReaderRulesTest {
    /**
     * The layout every confirmation is made against; copying it with a new width stands for a
     * rotation.
     */
    private val key = LayoutKey(1000, 1f, ReadingMode.PAGES, 1f)
    private val repo = repository()

    /**
     * Each call gives a fresh, empty store, so a second controller does not see the first one's
     * saves; "here" is the device id checked on local saves at the end of the remote test.
     */
    private fun repository() = ReadingPositionRepository(InMemoryPositionStore(), HybridClock(), "here")

    /**
     * Stamps default to hlc 0 and an empty device, so a position meant to be newer is built with a
     * far larger hlc.
     */
    private fun pos(page: Int, hlc: Long = 0, device: String = "") = ReadingPosition("book", page, 0f, pageCount = 10, stamp = Stamp(hlc, device))

    /** A controller on [repo] whose pull, when [remote] is given, answers once [remote] completes. */
    private fun TestScope.controller(
        repo: ReadingPositionRepository = this@ReaderRulesTest.repo,
        remote: CompletableDeferred<ReadingPosition?>? = null,
    ): ReaderController {
        // Sync is on only when a remote answer is given: the session then reports signed in and
        // hands out a token, otherwise neither.
        val sync = remote != null
        val api = object : SyncApi {
            override suspend fun put(position: ReadingPosition) = position
            // The pull suspends on the deferred, so the test decides whether it answers before or
            // after its own scrolling.
            override suspend fun get(documentId: String) = remote?.await()
        }
        val session = object : AccountSession {
            override val isSignedIn = sync
            override fun token() = "t".takeIf { sync }
        }
        val pages = object : PagedDocument {
            override val pageSizes = List(10) { PageSize(600, 800) }
            // Any attempt to draw a page throws and fails the test.
            override suspend fun render(index: Int, widthPx: Int): Bitmap = error("not drawn")
            override fun close() = Unit
        }
        val telemetry = object : RestoreTelemetry {
            override fun record(event: RestoreTelemetry.Event, detail: String) = Unit
        }
        // Both scopes are backgroundScope and the clock is the scheduler's virtual time; start()
        // followed by runCurrent() brings the controller to a pending restore before the test
        // acts.
        return ReaderController(
            "book", { LoadedDocument("Book", pages, ReadingMode.PAGES, 1f) }, repo, SyncEngine(repo, api, session),
            telemetry, backgroundScope, backgroundScope, { testScheduler.currentTime },
        ).apply { start(); runCurrent() }
    }

    /**
     * The cast throws when the phase is anything else, so reading it also asserts that a restore
     * is pending.
     */
    private val ReaderController.restoring get() = state.value.phase as Phase.Restoring

    /** Confirms the pending restore where it asked to go. */
    private fun ReaderController.land() = restoring.let { onRestoreApplied(it.token, key, it.target?.pageIndex ?: 0, 0f, 0f, false) }

    @Test
    fun lateConfirmationsAndReportsForAnOldLayoutAreIgnored() = runTest {
        val c = controller()
        c.land()
        c.goToPage(3)
        // The token ties a confirmation to one restore request; after the next goToPage this one
        // is out of date.
        val stale = c.restoring.token
        c.goToPage(6)
        c.onRestoreApplied(stale, key, 3, 0f, 0f, false)
        assertEquals(6, c.restoring.target?.pageIndex) // still waiting for the newer restore
        c.land()
        assertEquals(Phase.Reading, c.state.value.phase)

        val rotated = key.copy(viewportWidthPx = 1600)
        // A scroll reported for a layout other than the confirmed key leaves the page at 6.
        c.onScrolled(rotated, 8, 0.5f, 0f)
        assertEquals(6, c.state.value.pageIndex)
        c.onLayout(rotated) // back to the same page at the new layout
        assertEquals(Phase.Reason.RELAYOUT to 6, c.restoring.reason to c.restoring.target?.pageIndex)
    }

    @Test
    fun aJumpBeforeTheFirstRestoreLandsEndsThatRestore() = runTest {
        val c = controller()
        // The restore asked for here must supersede the initial one, so the next land() confirms
        // it and goToPage starts a USER restore.
        c.restartFromBeginning() // the view has not confirmed the initial restore yet
        c.land()
        c.goToPage(3)
        assertEquals(Phase.Reason.USER to 3, c.restoring.reason to c.restoring.target?.pageIndex)
    }

    @Test
    fun aNewerRemotePositionMovesTheViewOnlyUntilTheUserMoves() = runTest {
        val remote = pos(7, hlc = Long.MAX_VALUE / 2, device = "other")
        repo.saveLocal(pos(2))
        val answer = CompletableDeferred<ReadingPosition?>()
        val followed = controller(remote = answer)
        followed.land()
        answer.complete(remote)
        runCurrent()
        assertEquals(Phase.Reason.REMOTE to 7, followed.restoring.reason to followed.restoring.target?.pageIndex)
        assertEquals(Notice.SyncedFromOtherDevice(7), followed.state.value.notice)

        // A second repository, again saved at page 2, so this case starts from the same place as
        // the first.
        val other = repository().apply { saveLocal(pos(2)) }
        val later = CompletableDeferred<ReadingPosition?>()
        val moved = controller(other, later) // the same answer, arriving after the user scrolled
        moved.land()
        moved.onScrolled(key, 4, 0.25f, 0f)
        later.complete(remote)
        runCurrent()
        assertEquals(Phase.Reading to 4, moved.state.value.phase to moved.state.value.pageIndex)
        assertEquals(Notice.OtherDeviceAvailable(remote), moved.state.value.notice)
        // The scroll was saved locally and stamped "here", and the later remote answer did not
        // replace it.
        assertEquals(4 to "here", other.load("book")!!.let { it.pageIndex to it.stamp.deviceId })
    }

    @Test
    fun saverWaitsForQuietCapsTheWaitWritesOnFlushAndSkipsWhatIsStored() = runTest {
        val saved = mutableListOf<Int>()
        // The store function records the page and returns the position it was given.
        val saver = PositionSaver(backgroundScope, { saved += it.pageIndex; it }, { testScheduler.currentTime })
        saver.submit(pos(1))
        advanceTimeBy(1_000)
        saver.submit(pos(2)) // restarts the wait
        advanceTimeBy(1_000)
        assertEquals(emptyList<Int>(), saved)
        advanceTimeBy(600)
        // Page 2 was submitted at 1000 ms and is written by 2600 ms but not by 2000 ms, so the
        // quiet wait lies between 1 s and 1.6 s.
        assertEquals(listOf(2), saved)

        // A submit every second never leaves the wait quiet, yet page 15, the last submitted, is
        // written once, so the wait is capped.
        repeat(6) { saver.submit(pos(10 + it)); advanceTimeBy(1_000) } // scrolling that never pauses
        assertEquals(listOf(2, 15), saved)

        // Page 3 is marked as already written, so its flush writes nothing, while page 4's flush
        // writes at once without waiting.
        saver.markStored(pos(3))
        saver.submit(pos(3))
        saver.flush()
        runCurrent()
        saver.submit(pos(4))
        saver.flush()
        runCurrent()
        assertEquals(listOf(2, 15, 4), saved)
    }
}

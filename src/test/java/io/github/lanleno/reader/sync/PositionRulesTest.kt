package io.github.lanleno.reader.sync

import io.github.lanleno.reader.data.InMemoryPositionStore
import io.github.lanleno.reader.data.ReadingPositionRepository
import io.github.lanleno.reader.model.HybridClock
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PositionRulesTest {
    @Test
    fun clockAndStampsOrderWritesEvenWithSkewedClocks() {
        var wall = 1_000L
        val clock = HybridClock({ wall })
        assertEquals(1_000L, clock.now())
        wall = 990 // the wall clock steps back
        assertEquals(1_001L, clock.now())
        clock.observe(5_000)
        assertEquals(5_001L, clock.now())
        assertTrue(Stamp(7, "b") > Stamp(7, "a"))
        assertTrue(Stamp(8, "a") > Stamp(7, "z"))
    }

    @Test
    fun localAndRemoteKeepTheNewer() = runBlocking {
        var pendingSignals = 0
        val repo = ReadingPositionRepository(InMemoryPositionStore(), HybridClock({ 100L }), "me") { pendingSignals++ }
        val remote = ReadingPosition("doc", 7, 0f, pageCount = 10, stamp = Stamp(10_000, "other"))
        assertEquals(remote, repo.mergeRemote(remote))
        // The clock observed the remote stamp, so a local save afterwards is newer and wins.
        val local = repo.saveLocal(remote.copy(pageIndex = 2, stamp = Stamp(0, "")))
        assertTrue(local.stamp > remote.stamp)
        assertEquals(2, repo.load("doc")!!.pageIndex)
        assertEquals(1, pendingSignals)
        // An older remote does not replace it; its own echo clears the pending flag.
        assertEquals(local, repo.mergeRemote(remote))
        assertEquals(listOf(local), repo.pending())
        repo.mergeRemote(local)
        assertTrue(repo.pending().isEmpty())
    }
}

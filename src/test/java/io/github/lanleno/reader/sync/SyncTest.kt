/*
 * Tests sync between the app's graph and a second HttpSyncApi client that is signed in to the same
 * account on the server from StandInServerRule. Each test first calls signedIn, which starts the
 * server, creates the account through the app, and signs in separately so the other client has its
 * own token. Books are imported from cache files through graph.documents. Each test then checks
 * what each side sees: positions pushed and pulled, books in both directions, the storage limit
 * and a revoked token, a single rejected upload, and SyncWorker's results.
 */
package io.github.lanleno.reader.sync

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.TestBooks
import io.github.lanleno.reader.account.AccountApi
import io.github.lanleno.reader.account.StandInServerRule
import io.github.lanleno.reader.account.SyncAccount
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Positions and books between this app and "another device": a second client of the same account. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Started per test inside signedIn, so each test can choose the storage limit.
     */
    @get:Rule
    val server = StandInServerRule()

    private val app = ApplicationProvider.getApplicationContext<ReaderApp>()
    /**
     * A getter, so every use reads the app's current graph and not one captured when the test was
     * created.
     */
    private val graph get() = app.graph

    /** Signs the app in on a fresh server; returns the other device's client of that account. */
    private fun signedIn(storageLimit: Long = Long.MAX_VALUE): HttpSyncApi = runBlocking {
        // With email codes off, the account created below can sign in without an emailed code.
        server.start(emailCodes = false, storageLimitBytes = storageLimit)
        graph.account.createAccount("reader@example.com", "password1")
        // A separate sign-in, so the other client holds a second token for the same account.
        val token = AccountApi(server.baseUrl).signIn("reader@example.com", "password1").token
        HttpSyncApi(server.baseUrl, token = { token })
    }

    /**
     * Writes the bytes to a cache file and imports it by a file Uri. The returned document's id is
     * what both sides refer to.
     */
    private fun import(bytes: ByteArray, name: String) = runBlocking {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        graph.documents.import(Uri.fromFile(file))
    }

    @Test
    fun positionsGoUpAndComeDown() = runBlocking {
        val other = signedIn()
        val doc = import(TestBooks.pdf(5), "a.pdf")
        // The Stamp(0, "") passed in is replaced by saveLocal, so the test compares against
        // saved.stamp, the stamp it returns.
        val saved = graph.positions.saveLocal(ReadingPosition(doc.id, 2, 0.5f, pageCount = 5, stamp = Stamp(0, "")))
        assertTrue(graph.syncEngine.pushPending())
        assertEquals(saved.stamp, other.get(doc.id)!!.stamp)
        assertTrue(graph.positions.pending().isEmpty()) // the server's echo cleared the flag

        // An hlc 1000 above saved's, so it is newer under stamp order whatever its deviceId.
        val newer = saved.copy(pageIndex = 4, stamp = Stamp(saved.stamp.hlc + 1000, "other-device"))
        other.put(newer)
        // pull merges the server's newer position into the local store and returns it.
        assertEquals(4, graph.syncEngine.pull(doc.id)!!.pageIndex)
        assertEquals(newer, graph.positions.load(doc.id))
        // An older position put later does not win on the server.
        assertEquals(newer, other.put(saved))
    }

    @Test
    fun booksFollowTheAccount() = runBlocking {
        val other = signedIn()
        val mine = import(TestBooks.pdf(2), "mine.pdf")
        val theirs = TestBooks.epub("Their Book")
        val theirFile = File(app.cacheDir, "theirs.epub").apply { writeBytes(theirs) }
        // The metadata goes up before the file, since the server stores a file only for a book it
        // already lists.
        other.add("their-id", "Their Book", "EPUB", theirs.size.toLong(), 2)
        other.upload("their-id", theirFile)

        // One sync both uploads this device's book and downloads the other client's book and file.
        assertTrue(graph.librarySync.sync())
        val listed = other.library().associateBy { it.documentId }
        assertTrue(listed.getValue(mine.id).hasFile)
        val arrived = graph.documents.get("their-id")!!
        assertEquals("EPUB", arrived.format)
        // The downloaded file has exactly the uploaded byte count.
        assertEquals(theirs.size.toLong(), graph.documents.fileOf(arrived)!!.length())
    }

    @Test
    fun fullStorageStopsUploadsAndA401SignsOut() = runBlocking {
        // A limit of 1 byte, so no book file can fit.
        val other = signedIn(storageLimit = 1)
        val doc = import(TestBooks.pdf(1), "big.pdf")
        assertTrue(graph.librarySync.sync()) // 503: uploads stop, not a transient failure
        // The book's metadata reached the server, but its file did not.
        assertFalse(other.library().single { it.documentId == doc.id }.hasFile)

        // The token is revoked elsewhere (signed out everywhere): the next sync signs this device out.
        AccountApi(server.baseUrl).signOut(graph.account.token()!!)
        // After a revoked token, sync still reports success, and the account is left signed out
        // with a notice and no token.
        assertTrue(graph.librarySync.sync())
        assertTrue(graph.account.stage.value is SyncAccount.Stage.SignedOut)
        assertNotNull(graph.account.notice.value)
        assertNull(graph.account.token())
    }

    @Test
    fun rejectedBookIsSkippedOthersStillUpload() = runBlocking {
        val other = signedIn()
        val a = import(TestBooks.pdf(1, { "A" }), "a.pdf")
        val b = import(TestBooks.pdf(1, { "B" }), "b.pdf")
        // Delegates everything to other except upload, which rejects book a only.
        val rejecting = object : LibraryApi by other {
            override suspend fun upload(documentId: String, file: File) =
                if (documentId == a.id) throw BookRejectedException("HTTP 413") else other.upload(documentId, file)
        }
        // Built by hand so that only the upload side uses the rejecting client, while the other
        // collaborators come from the graph.
        val sync = LibrarySync(rejecting, other, graph.account, graph.documents, graph.positions)
        // One rejected book does not fail the sync, and b is still uploaded.
        assertTrue(sync.sync())
        val listed = other.library().associateBy { it.documentId }
        assertFalse(listed.getValue(a.id).hasFile)
        assertTrue(listed.getValue(b.id).hasFile)
    }

    @Test
    fun workerSucceedsThenRetriesWhenTheServerIsDown() = runBlocking {
        signedIn()
        import(TestBooks.pdf(1), "w.pdf")
        // Builds a new worker for each run.
        val worker = { TestListenableWorkerBuilder<SyncWorker>(app).build() }
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        server.stop()
        // A new local position gives the next run something to push while the server is down.
        graph.positions.saveLocal(ReadingPosition(graph.documents.all().single().id, 0, 0.2f, pageCount = 1, stamp = Stamp(0, "")))
        // An unreachable server yields retry, and unlike a 401 it leaves the account signed in.
        assertEquals(ListenableWorker.Result.retry(), worker().doWork())
        assertNotNull(graph.account.token())
    }
}

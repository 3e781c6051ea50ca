/*
 * Tests DocumentRepository on a real Room database and real files under the app's files directory.
 * Books come from TestBooks and reach import() as file Uris written to the cache directory. The
 * tests check format, title and page-count detection, rejection of other bytes without leftovers,
 * one document per identical file, a null fileOf once the file is gone, and adoption of a
 * downloaded file.
 */
package io.github.lanleno.reader.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.github.lanleno.reader.TestBooks
import io.github.lanleno.reader.data.db.AppDatabase
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = DocumentRepository(app, AppDatabase.open(app, null).documents())
    private val books = File(app.filesDir, "books")

    private fun uriOf(name: String, bytes: ByteArray) = Uri.fromFile(TestBooks.write(app.cacheDir, name, bytes))

    @Test
    fun recognisesFormatPageCountAndTitle() = runBlocking {
        // The title comes from the file name without its extension, because the PDF has no title
        // of its own.
        val pdf = repo.import(uriOf("Field Notes.pdf", TestBooks.pdf(3)))
        assertEquals(listOf("PDF", "Field Notes", "3"), listOf(pdf.format, pdf.title, "${pdf.pageCount}"))
        val epub = repo.import(uriOf("file.epub", TestBooks.epub("Own Title")))
        // The EPUB's title comes from its metadata, not the file name, and 2 is the number of
        // chapters in its spine.
        assertEquals(listOf("EPUB", "Own Title", "2"), listOf(epub.format, epub.title, "${epub.pageCount}"))
        assertEquals(File(epub.localPath).length(), epub.sizeBytes)
        // A picture, and bytes too short for the PDF header: neither is stored, and no file stays behind.
        for (bytes in listOf(TestBooks.PNG, "%PDF".toByteArray())) {
            // assertThrows takes a plain lambda, so the suspend import runs inside runBlocking
            // there.
            assertThrows(UnsupportedFormatException::class.java) { runBlocking { repo.import(uriOf("x.bin", bytes)) } }
        }
        assertEquals(2, repo.all().size)
        // Two stored documents and two files: the rejected inputs added neither rows nor files.
        assertEquals(2, books.listFiles()!!.size)
    }

    @Test
    fun sameFileTwiceIsOneDocument() = runBlocking {
        val bytes = TestBooks.pdf(2)
        val first = repo.import(uriOf("a.pdf", bytes))
        repo.setReadingMode(first.id, "TEXT")
        // Same bytes under another name: the test expects the same id, the same single document
        // and the earlier reading mode kept.
        val again = repo.import(uriOf("b.pdf", bytes))
        assertEquals(first.id, again.id)
        assertEquals(listOf(first.id), repo.all().map { it.id })
        assertEquals("TEXT", repo.get(first.id)!!.readingMode)
        // Different bytes make a new document.
        assertTrue(first.id != repo.import(uriOf("c.pdf", TestBooks.pdf(3))).id)
    }

    @Test
    fun fileOfIsNullOnceTheFileIsGone() = runBlocking {
        val doc = repo.import(uriOf("a.epub", TestBooks.epub()))
        assertNotNull(repo.fileOf(doc))
        File(doc.localPath).delete()
        assertNull(repo.fileOf(doc))
    }

    @Test
    fun adoptDownloadStoresABookAndRejectsOtherBytesAsIOException() = runBlocking {
        val download = repo.tempFile().apply { writeBytes(TestBooks.epub()) }
        repo.adoptDownload("remote-id", "From elsewhere", 1234L, download)
        val doc = repo.get("remote-id")!!
        // The time passed to adoptDownload becomes lastOpenedAt, and the format is still read from
        // the bytes.
        assertEquals(listOf("From elsewhere", "EPUB", "1234"), listOf(doc.title, doc.format, "${doc.lastOpenedAt}"))
        // The download is moved into the library, so the temporary file no longer exists.
        assertTrue(repo.fileOf(doc) != null && !download.exists())

        val junk = repo.tempFile().apply { writeText("not a book") }
        // Bytes that are no book come out as IOException, and no document is stored under the
        // given id.
        assertThrows(IOException::class.java) { runBlocking { repo.adoptDownload("junk", "Junk", 1L, junk) } }
        assertNull(repo.get("junk"))
    }
}

/*
 * Keeps the library's books: each file in the app's own files (books/<id>.pdf or .epub) and one
 * DocumentEntity row for it. A book's id is the SHA-256 of its bytes, so the same file imported
 * twice, or imported on another device and downloaded here, is one document to the library and
 * position sync, which match books by id. import and adoptDownload share one path: recognise the
 * format from the bytes, read the page count, move the file into place, then store the row, so a
 * row never names a file that was not yet moved. All file work runs on Dispatchers.IO.
 */
package io.github.lanleno.reader.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.pdmodel.PDDocument
import io.github.lanleno.reader.data.db.DocumentDao
import io.github.lanleno.reader.data.db.DocumentEntity
import io.github.lanleno.reader.data.db.LibraryRow
import io.github.lanleno.reader.text.EpubBook
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** The stored books and their files. */
class DocumentRepository(private val context: Context, private val dao: DocumentDao) {

    private val dir = File(context.filesDir, "books")

    /** What a file turned out to be. [title] is the book's own title, EPUB only. */
    private class Recognised(val format: String, val pageCount: Int, val title: String?)

    /** Every book with its position, most recently opened first. */
    fun library(): Flow<List<LibraryRow>> = dao.library()

    suspend fun get(id: String): DocumentEntity? = dao.get(id)

    suspend fun all(): List<DocumentEntity> = dao.all()

    /** Marks the book as opened now, which moves it to the top of the library. */
    suspend fun touch(id: String) = dao.touch(id, System.currentTimeMillis())

    suspend fun setReadingMode(id: String, mode: String) = dao.setReadingMode(id, mode)

    /** The stored file, or null when it is gone. */
    fun fileOf(entity: DocumentEntity): File? = File(entity.localPath).takeIf { it.isFile }

    /** A new empty file beside the books, so moving it into place is a rename. */
    fun tempFile(): File {
        dir.mkdirs()
        return File.createTempFile("incoming", ".part", dir)
    }

    /**
     * Copies the book at [uri] into the app's files and stores it. A book with the same bytes as a
     * stored one keeps its id and reading mode, and its row is rewritten: title from the new file,
     * opened now. Throws [UnsupportedFormatException], storing nothing, for a file that is neither
     * PDF nor EPUB.
     */
    suspend fun import(uri: Uri): DocumentEntity = withContext(Dispatchers.IO) {
        val temp = tempFile()
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("$uri")
            DigestInputStream(input, digest).use { source -> temp.outputStream().use { source.copyTo(it) } }
            val id = digest.digest().joinToString("") { "%02x".format(it) }
            val book = recognise(temp)
            store(id, temp, book, book.title ?: displayName(uri), System.currentTimeMillis())
        } finally {
            // Gone already once the book was moved into place; otherwise nothing is left behind.
            temp.delete()
        }
    }

    /**
     * Moves a book downloaded from the library sync into place and stores its row, listed as
     * opened when it was added. A download that is neither PDF nor EPUB throws an IOException,
     * which LibrarySync counts as a failed transfer before it moves on to the next book.
     */
    suspend fun adoptDownload(documentId: String, title: String, addedAt: Long, sourceFile: File) {
        withContext(Dispatchers.IO) {
            val book = try {
                recognise(sourceFile)
            } catch (e: UnsupportedFormatException) {
                throw IOException("Download of $documentId is neither PDF nor EPUB", e)
            }
            store(documentId, sourceFile, book, title, addedAt)
        }
    }

    /** PDF by its header, EPUB as EpubBook sees it; a book that cannot be read throws IOException. */
    private fun recognise(file: File): Recognised {
        val header = ByteArray(5)
        val read = file.inputStream().use { it.read(header) }
        return when {
            read == 5 && header.decodeToString() == "%PDF-" ->
                PDDocument.load(file).use { Recognised("PDF", it.numberOfPages, null) }
            EpubBook.isEpub(file) ->
                runCatching { EpubBook.open(file) }
                    .getOrElse { throw IOException("Unreadable EPUB", it) }
                    .use { Recognised("EPUB", it.pageCount, it.title) }
            else -> throw UnsupportedFormatException()
        }
    }

    /** Moves [source] to the book's place and writes its row, keeping a stored reading mode. */
    private suspend fun store(
        id: String,
        source: File,
        book: Recognised,
        title: String,
        openedAt: Long,
    ): DocumentEntity {
        dir.mkdirs()
        val target = File(dir, "$id.${book.format.lowercase()}")
        if (!source.renameTo(target)) {
            source.copyTo(target, overwrite = true)
            source.delete()
        }
        val entity = DocumentEntity(
            id = id,
            title = title,
            localPath = target.path,
            sizeBytes = target.length(),
            pageCount = book.pageCount,
            lastOpenedAt = openedAt,
            readingMode = dao.get(id)?.readingMode ?: "PAGES",
            format = book.format,
        )
        dao.put(entity)
        return entity
    }

    /** The name the providing app shows for [uri], else its last path segment, without extension. */
    private fun displayName(uri: Uri): String {
        val shown = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull()
        } else {
            null
        }
        return (shown ?: uri.lastPathSegment ?: "Untitled").substringBeforeLast('.')
    }
}

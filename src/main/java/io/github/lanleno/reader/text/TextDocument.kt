/*
 * Turns a PDF into reflowed text pages, building one page at a time behind a mutex. A page request
 * checks the in-memory map, then the disk cache, and otherwise builds it. A build extracts raw
 * lines (or OCR output), strips running lines against nearby pages, and assembles the previous,
 * current and next reflows. Two bounded caches keep raw and reflowed pages between builds, so a
 * prefetch sweep reuses its neighbours' work.
 */
package io.github.lanleno.reader.text

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.Closeable
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A document presented as flowing text. [page] builds the reflowed content of one page by
 * extracting glyphs from a three-page window, reflowing them, and deleting running lines, then caching
 * the result on disk. Pages with no text fall back to OCR over a supplied rasterizer.
 */
class TextDocument(
    private val pdf: File,
    internal val cacheDir: File,
    val pageCount: Int,
    private val renderPage: suspend (index: Int, widthPx: Int) -> Bitmap,
    private val ocr: Ocr?,
) : Closeable {

    /** Built pages, keyed by index. */
    val loaded: SnapshotStateMap<Int, PageText> = mutableStateMapOf()

    private val raw = RawPageCache()
    private val reflowed = ReflowedCache()
    private val extractor = PdfLineExtractor()

    // Builds run one at a time.
    private val work = Mutex()

    /**
     * Loaded lazily by the first extraction and only touched on extractDispatcher.
     */
    private var document: PDDocument? = null
    private var prefetch: Job? = null
    private var closed = false

    init { cacheDir.mkdirs() }

    /** The page's reflowed text: from cache, from a finished build, or built now. */
    suspend fun page(index: Int): PageText {
        // Checked before taking the lock, so a page that is already built returns without waiting
        // on a running build.
        loaded[index]?.let { return it }
        val text = work.withLock {
            withContext(Dispatchers.IO) { cached(index) } ?: build(index)
        }
        loaded[index] = text
        return text
    }

    /** Build the pages around [from], outwards. */
    fun prefetch(scope: CoroutineScope, from: Int) {
        prefetch?.cancel()
        // Example: with 5 pages and from 2, the order is 2, 3, 4, 1, 0; with no pages it is empty.
        val start = from.coerceIn(0, max(0, pageCount - 1))
        val order = (start until pageCount) + (start - 1 downTo 0)
        prefetch = scope.launch {
            for (index in order) {
                if (!isActive) break
                if (!loaded.containsKey(index)) {
                    // Cancellation is rethrown so the sweep stops; any other failure stores an
                    // empty page, so the sweep moves on and does not retry that page.
                    try { page(index) } catch (e: CancellationException) { throw e }
                        catch (_: Exception) { loaded[index] = PageText(emptyList()) }
                }
            }
        }
    }

    private suspend fun build(index: Int): PageText {
        // Each reflow reads raw pages up to two away, so building page 5 can extract pages 2
        // through 8.
        val previous = if (index > 0) reflow(index - 1) else null
        val current = reflow(index)
        val next = if (index < pageCount - 1) reflow(index + 1) else null
        val blocks = PageAssembly.assemble(previous, current, next)
        val wasOcr = rawPage(index).recognized

        val result = PageText(blocks, wasOcr)
        withContext(Dispatchers.IO) {
            runCatching {
                cacheDir.mkdirs()
                // Writing to a temp file and then renaming it keeps a half-written file from being
                // read as the cache; an exception from the write is dropped and the page is still
                // returned.
                val file = File(cacheDir, "$index.tmp")
                file.writeText(result.toJson())
                file.renameTo(cacheFile(index))
            }
        }
        return result
    }

    /** Reflow one page, reusing any earlier sweep's result for it. */
    private suspend fun reflow(index: Int): List<Block> {
        reflowed[index]?.let { return it }
        // Running lines are judged against up to two pages on either side.
        val neighbours = (index - 2..index + 2).filter { it != index && it in 0 until pageCount }
        val context = neighbours.map { rawPage(it).lines }
        val stripped = PageAssembly.stripRunningLines(rawPage(index).lines, context)
        return Reflow.blocks(stripped).also { reflowed[index] = it }
    }

    /** Raw glyph positions for one page, or — for a scan — OCR read off the rendered page. */
    private suspend fun rawPage(index: Int): RawPage {
        raw[index]?.let { return it }

        val lines = withContext(extractDispatcher) {
            check(!closed) { "closed" }
            // The temp-file-only setting buffers PDFBox data in temporary files, not in main
            // memory.
            val doc = document ?: PDDocument.load(pdf, MemoryUsageSetting.setupTempFileOnly())
                .also { document = it }
            extractor.lines(doc, index)
        }

        val result = when {
            // OCR runs only when extraction found nothing and an OCR engine was supplied; an OCR
            // failure yields an empty page not marked as recognized.
            lines.isNotEmpty() || ocr == null -> RawPage(lines, recognized = false)
            else -> {
                val ocrLines = runCatching { ocr!!.lines(renderPage(index, OCR_WIDTH_PX)) }.getOrNull().orEmpty()
                // A sweep cancelled while the scan is read stops here, so no blank page is kept.
                currentCoroutineContext().ensureActive()
                RawPage(ocrLines, recognized = ocrLines.isNotEmpty())
            }
        }
        raw[index] = result
        return result
    }

    /** Lines as read from one page, and whether they came from OCR. */
    internal class RawPage(val lines: List<Line>, val recognized: Boolean)

    internal fun cacheFile(index: Int) = File(cacheDir, "$index.json")

    internal fun cached(index: Int): PageText? {
        val file = cacheFile(index)
        if (!file.exists()) return null
        /**
         * A malformed or unreadable file counts as a miss, so the page is rebuilt.
         */
        return runCatching { PageText.fromJson(file.readText()) }.getOrNull()
    }

    override fun close() {
        prefetch?.cancel()
        // Queued on the extraction dispatcher so closing never overlaps a PDFBox call; extractions
        // that run afterwards fail the closed check.
        CoroutineScope(extractDispatcher).launch {
            closed = true
            document?.close()
            document = null
        }
    }

    /**
     * The dispatcher lives here, so PDFBox work from every open document shares one thread;
     * raising CACHE_VERSION makes cacheDirFor point at a fresh directory, leaving older-format
     * pages unread.
     */
    companion object {
        // Version of the on-disk page cache; part of the path from cacheDirFor.
        const val CACHE_VERSION = 2

        /** Width, in pixels, pages are rendered at for OCR. */
        private const val OCR_WIDTH_PX = 1600

        /** Where a document's reflowed pages live, inside the app's own files. */
        fun cacheDirFor(filesDir: File, documentId: String): File =
            File(filesDir, "text-v$CACHE_VERSION/$documentId")

        /** Single-threaded dispatcher that every PDFBox call runs on. */
        private val extractDispatcher = Dispatchers.IO.limitedParallelism(1)
    }
}

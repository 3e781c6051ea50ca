/*
 * Opens a PDF with pdfbox-android: page sizes come from each page's crop box, pages are rendered
 * with PDFRenderer. PDFBox is not thread-safe, so every render and the final close run one after
 * another on the document's own thread.
 */
package io.github.lanleno.reader.reader

import android.graphics.Bitmap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/** A PDF file shown as fixed pages. */
class PdfDocument private constructor(
    private val pdf: PDDocument,
    private val thread: ExecutorService,
) : PagedDocument {
    private val renderer = PDFRenderer(pdf)
    private val dispatcher = thread.asCoroutineDispatcher()

    /** In points; a page turned by 90 or 270 degrees swaps its box's sides, as PDFRenderer does. */
    override val pageSizes: List<PageSize> = pdf.pages.map { page ->
        val box = page.cropBox
        val turned = page.rotation % 180 != 0
        val width = (if (turned) box.height else box.width).roundToInt().coerceAtLeast(1)
        val height = (if (turned) box.width else box.height).roundToInt().coerceAtLeast(1)
        PageSize(width, height)
    }

    override suspend fun render(index: Int, widthPx: Int): Bitmap = withContext(dispatcher) {
        renderer.renderImage(index, widthPx.toFloat() / pageSizes[index].width)
    }

    /** Closes after any render already queued; later renders are refused. */
    override fun close() {
        thread.execute { pdf.close() }
        thread.shutdown()
    }

    companion object {
        /** Loads off the main thread; throws when [file] is missing or is not a readable PDF. */
        suspend fun open(file: File): PagedDocument = withContext(Dispatchers.IO) {
            val pdf = PDDocument.load(file)
            val thread = Executors.newSingleThreadExecutor { r -> Thread(r, "pdf-render").apply { isDaemon = true } }
            PdfDocument(pdf, thread)
        }
    }
}

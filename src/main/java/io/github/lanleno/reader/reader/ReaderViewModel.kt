/*
 * Builds the reader for one stored document and keeps its state across rotations. A
 * ReaderController does the loading through a lambda that reads the stored entry and opens it as
 * an EPUB or a PDF. For a PDF, that lambda records the file, which later unlocks mode switching. A
 * TextDocument text layer is created lazily the first time text mode is needed, either at load or
 * through setMode. Theme, flow and text scale live in shared reading preferences.
 */
package io.github.lanleno.reader.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import io.github.lanleno.reader.AppGraph
import io.github.lanleno.reader.text.EpubBook
import io.github.lanleno.reader.text.MlKitOcr
import io.github.lanleno.reader.text.TextDocument
import io.github.lanleno.reader.text.TextFlow
import io.github.lanleno.reader.text.TextTheme

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A [ViewModel] holds the reader state that must survive device rotations.
 */
class ReaderViewModel(private val documentId: String, private val graph: AppGraph) : ViewModel() {
    /** The PDF file, kept for text extraction; null for an EPUB. */
    private var pdfFile: File? = null

    /**
     * Stays null until ensureText runs, and always stays null for an EPUB.
     */
    private val _text = MutableStateFlow<TextDocument?>(null)

    /** Text layer of the PDF, created when text mode is first entered. */
    val text: StateFlow<TextDocument?> = _text.asStateFlow()

    /**
     * These are exposed directly from the preferences, so setTheme and setFlow change them without
     * any state in this class.
     */
    val theme: StateFlow<TextTheme> = graph.readingPrefs.theme
    val flow: StateFlow<TextFlow> = graph.readingPrefs.flow

    /** Loads the document and tracks the reading position. */
    val controller = ReaderController(
        documentId,
        {
            // A missing entry throws inside the loader, so the failure surfaces through the
            // controller.
            val entity = graph.documents.get(documentId)
                ?: error("Document not found")
            graph.documents.touch(documentId)
            val file = File(entity.localPath)
            // The format must match "EPUB" exactly; any other value is opened as a PDF.
            if (entity.format == "EPUB") {
                LoadedDocument(
                    entity.title,
                    EpubBook.open(file),
                    ReadingMode.TEXT,
                    graph.readingPrefs.textScale,
                )
            } else {
                // This assignment is what lets setMode act later; it is never made for an EPUB.
                pdfFile = file
                val document = PdfDocument.open(file)
                // valueOf is case-sensitive and throws on unknown names, so "TEXT" gives TEXT
                // while "Text" or an empty value gives PAGES.
                val mode = runCatching { ReadingMode.valueOf(entity.readingMode) }
                    .getOrDefault(ReadingMode.PAGES)
                if (mode == ReadingMode.TEXT) {
                    // The saved position is known only now, so extraction starts at it.
                    val saved = graph.positions.load(documentId)
                    ensureText(file, document, saved?.pageIndex ?: 0)
                }
                LoadedDocument(
                    entity.title,
                    document,
                    mode,
                    graph.readingPrefs.textScale,
                )
            }
        },
        graph.positions,
        graph.syncEngine,
        graph.telemetry,
        viewModelScope,
        graph.appScope,
        System::currentTimeMillis,
    ).apply { start() }

    /** Switches the reading mode; entering text mode starts text extraction at the
     *  current page. */
    fun setMode(mode: ReadingMode) {
        // For an EPUB, or before a paged document has loaded, the call does nothing, and no mode
        // is saved.
        val file = pdfFile ?: return
        val state = controller.state.value
        val document = state.document as? PagedDocument ?: return
        // The text layer must exist before the controller switches, so text mode never shows
        // without one.
        if (mode == ReadingMode.TEXT) ensureText(file, document, state.pageIndex)
        controller.setMode(mode)
        // Persist the chosen mode for the next time the document is opened.
        graph.appScope.launch {
            graph.documents.setReadingMode(documentId, mode.name)
        }
    }

    fun setTextScale(scale: Float) {
        controller.setTextScale(scale)
        // Persist the scale the controller kept, not the one that was asked for.
        graph.readingPrefs.textScale = controller.state.value.textScale
    }

    fun setTheme(theme: TextTheme) = graph.readingPrefs.setTheme(theme)

    fun setFlow(flow: TextFlow) = graph.readingPrefs.setFlow(flow)

    /** Creates the text layer once and starts prefetching it from page [from]. */
    private fun ensureText(file: File, pdf: PagedDocument, from: Int) {
        // Only the first call does anything, so returning to text mode later keeps the original
        // prefetch start page.
        if (_text.value != null) return
        val document = TextDocument(
            file,
            TextDocument.cacheDirFor(graph.filesDir, documentId),
            pdf.pageCount,
            pdf::render,
            MlKitOcr(),
        )
        _text.value = document
        document.prefetch(viewModelScope, from)
    }

    override fun onCleared() {
        // Flushing comes first, while the document is still open. The text layer is closed only if
        // one was created.
        controller.flush()
        controller.state.value.document?.close()
        _text.value?.close()
    }
}

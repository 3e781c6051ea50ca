/*
 * The reader route: a top bar with the book's title and back, then the body ReadingView picks
 * (PDF pages, or text paged or continuous), the controls a tap on the page shows and hides, and
 * the controller's notices. Everything the user does goes to the controller or the view model.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.lanleno.reader.text.EpubBook
import io.github.lanleno.reader.text.TextFlow
import io.github.lanleno.reader.text.TextTheme
import kotlin.math.roundToInt

/** The colours text is drawn in for each theme. */
internal fun TextTheme.colors() = when (this) {
    // This `when` is an expression with no else branch, so it compiles only while it names every
    // `TextTheme`; a new theme breaks the build until it gets its three colours here.
    TextTheme.LIGHT -> ReaderColors(Color(0xFFFFFFFF), Color(0xFF1C1B1F), Color(0xFF6B6870))
    TextTheme.SEPIA -> ReaderColors(Color(0xFFF4ECD8), Color(0xFF3B2F20), Color(0xFF7D6B55))
    TextTheme.DARK -> ReaderColors(Color(0xFF121212), Color(0xFFE4E1DA), Color(0xFF9C978F))
}

/**
 * Reads the controller's state and the view model's text, theme and flow, then draws one body
 * chosen from the phase, the document type, the mode and the flow. Taps on the page toggle the
 * controls, and the controls and notice are drawn over that body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(readerViewModel: ReaderViewModel, onBack: () -> Unit) {
    val controller = readerViewModel.controller
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // stopped and any new value recomposes the screen.
    val state by controller.state.collectAsStateWithLifecycle()
    val text by readerViewModel.text.collectAsStateWithLifecycle()
    val theme by readerViewModel.theme.collectAsStateWithLifecycle()
    val flow by readerViewModel.flow.collectAsStateWithLifecycle()
    val colors = theme.colors()
    // A single `BookProgress` is kept per screen. The paged text views fill it, and `Controls`
    // reads its count, page and seek from it. It is only remembered, so unlike `controlsShown` it
    // is rebuilt after a configuration change.
    val progress = remember { BookProgress() }
    // This is saveable, so open controls stay open across rotation.
    var controlsShown by rememberSaveable { mutableStateOf(false) }
    val onMenuTap = { controlsShown = !controlsShown }
    // `PAGES` mode always means the rendered-pages view. Any other mode is a text view in the
    // chosen flow.
    val view = if (state.mode == ReadingMode.PAGES) ReadingView.Pages else ReadingView.Text(flow)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize().background(colors.background)) {
            val document = state.document
            val phase = state.phase
            // Branches are tried in order. A failure wins over everything, then loading or a
            // missing document shows a spinner. Past those two, `document` is smart-cast to
            // non-null.
            when {
                phase is Phase.Failed -> Text(phase.message, Modifier.align(Alignment.Center).padding(24.dp), color = colors.text)
                phase is Phase.Loading || document == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The pages view draws the document's pages directly, with no reflowed text.
                view is ReadingView.Pages -> if (document is PagedDocument) PdfPagesView(document, state, controller, onMenuTap)
                document is EpubBook -> when (flow) {
                    TextFlow.PAGED -> EpubBookPages(document, state, controller, colors, progress, controlsShown, onMenuTap)
                    TextFlow.CONTINUOUS -> EpubScroll(document, state, controller, colors, onMenuTap)
                }
                // A PDF read as text needs the view model's `TextDocument`, and a spinner shows
                // until it arrives. Binding it to `pdfText` gives a local that can be smart-cast,
                // which the delegated `text` cannot be.
                document is PagedDocument -> when (val pdfText = text) {
                    null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    else -> when (flow) {
                        TextFlow.PAGED -> PdfBookPages(pdfText, document, state, controller, colors, progress, controlsShown, onMenuTap)
                        TextFlow.CONTINUOUS -> PdfTextScroll(pdfText, document, state, controller, colors, onMenuTap)
                    }
                }
            }
            // The controls are declared after the body in the `Box`, so they draw above it. They
            // are left out while there is no document.
            if (controlsShown && document != null) {
                Controls(readerViewModel, state, view, theme, progress, Modifier.align(Alignment.BottomCenter))
            }
            // The notice is declared last, so it draws above both the body and the controls.
            state.notice?.let { NoticeBar(it, controller, Modifier.align(Alignment.TopCenter)) }
        }
    }
}

/**
 * The bottom panel shows the current page and a slider to jump, then restart and mode choices.
 * Text views also get theme, flow and text-size choices.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Controls(
    viewModel: ReaderViewModel,
    state: ReaderUiState,
    view: ReadingView,
    theme: TextTheme,
    progress: BookProgress,
    modifier: Modifier,
) = Surface(modifier.fillMaxWidth(), tonalElevation = 3.dp, shadowElevation = 3.dp) {
    val controller = viewModel.controller
    // Paged text counts its own screen pages; every other view counts the document's pages.
    val paged = view == ReadingView.Text(TextFlow.PAGED) && progress.count > 0
    // With no document the count is 0: the slider is hidden and the label reads "Page 0 of 0",
    // because the page number is capped at the count.
    val count = if (paged) progress.count else state.document?.pageCount ?: 0
    val page = if (paged) progress.page else state.pageIndex
    // While the thumb moves, `dragged` holds its value, so the label previews the target page
    // without moving the book. For example, releasing at 41.6 rounds to 42, the label shows "Page
    // 43" and the move goes to index 42.
    var dragged by remember { mutableStateOf<Float?>(null) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("Page ${((dragged?.roundToInt() ?: page) + 1).coerceAtMost(count)} of $count")
        // One page or fewer gives nothing to seek, and a single page would make a zero-width 0..0
        // range.
        if (count > 1) {
            Slider(
                value = dragged ?: page.toFloat(),
                onValueChange = { dragged = it },
                onValueChangeFinished = {
                    dragged?.roundToInt()?.let { target ->
                        if (paged) progress.seek?.invoke(target.toFloat()) else controller.goToPage(target)
                    }
                    dragged = null
                },
                valueRange = 0f..(count - 1).toFloat(),
                modifier = Modifier.semantics { contentDescription = "Go to page" },
            )
        }
        // Restart is always offered. Choosing between pages and text only applies to a
        // `PagedDocument`.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = controller::restartFromBeginning) { Text("Restart") }
            if (state.document is PagedDocument) {
                Choice("Pages", state.mode == ReadingMode.PAGES) { viewModel.setMode(ReadingMode.PAGES) }
                Choice("Text", state.mode == ReadingMode.TEXT) { viewModel.setMode(ReadingMode.TEXT) }
            }
        }
        // Theme, flow and size apply only to reflowed text, not to the rendered-pages view.
        if (view is ReadingView.Text) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Choice("Light", theme == TextTheme.LIGHT) { viewModel.setTheme(TextTheme.LIGHT) }
                Choice("Sepia", theme == TextTheme.SEPIA) { viewModel.setTheme(TextTheme.SEPIA) }
                Choice("Dark", theme == TextTheme.DARK) { viewModel.setTheme(TextTheme.DARK) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Choice("Paged", view.flow == TextFlow.PAGED) { viewModel.setFlow(TextFlow.PAGED) }
                Choice("Continuous", view.flow == TextFlow.CONTINUOUS) { viewModel.setFlow(TextFlow.CONTINUOUS) }
                // Each tap moves the current scale by 0.1 (1.0 becomes 0.9 or 1.1), and no bound
                // is applied here.
                TextButton(onClick = { viewModel.setTextScale(state.textScale - TEXT_SCALE_STEP) }) { Text("A-") }
                TextButton(onClick = { viewModel.setTextScale(state.textScale + TEXT_SCALE_STEP) }) { Text("A+") }
            }
        }
    }
}

/**
 * This step is added to or taken from the text scale by the A- and A+ buttons.
 */
private const val TEXT_SCALE_STEP = 0.1f

/**
 * This is a filter chip marked selected when its choice is current. Tapping an already selected
 * chip calls `onClick` again.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })

/** The controller's notice, with a way to act on it where there is one, and to dismiss it. */
@Composable
private fun NoticeBar(notice: Notice, controller: ReaderController, modifier: Modifier) =
    Surface(modifier.fillMaxWidth().padding(8.dp), shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp, shadowElevation = 6.dp) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Page indexes in notices are zero-based and shown one-based, so index 9 reads as page
            // 10.
            val message = when (notice) {
                is Notice.Resumed -> "Resumed at page ${notice.atPage + 1}"
                is Notice.SyncedFromOtherDevice -> "Moved to page ${notice.page + 1} from your other device"
                is Notice.OtherDeviceAvailable -> "Your other device is at page ${notice.remote.pageIndex + 1}"
            }
            Text(message, Modifier.weight(1f))
            // Only an offer from another device can be acted on: "Go" jumps to that remote
            // position. Every notice can be dismissed.
            if (notice is Notice.OtherDeviceAvailable) TextButton(onClick = { controller.jumpTo(notice.remote) }) { Text("Go") }
            TextButton(onClick = controller::dismissNotice) { Text("Dismiss") }
        }
    }

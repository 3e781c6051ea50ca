/*
 * The PDF page view (ReadingMode.PAGES): the pages rendered one under another in a lazy list, a
 * pinch that zooms through the controller, and horizontal scrolling once the pages are wider than
 * the view. It reports where the reader is, performs and confirms every restore the controller
 * orders, and hands a changed layout to onLayout.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

/** Gap below each page. */
private val PAGE_GAP = 8.dp

/** Widest bitmap a page is rendered at; wider zooms scale it up rather than use more memory. */
private const val MAX_RENDER_WIDTH = 2400

@Composable
internal fun PdfPagesView(
    pdf: PagedDocument,
    state: ReaderUiState,
    controller: ReaderController,
    onMenuTap: () -> Unit,
) = BoxWithConstraints(
    Modifier
        .fillMaxSize()
        .background(Color(0xFFE6E6E6))
        .pinchZoom { factor -> controller.setZoom(controller.state.value.zoom * factor) }
        .readerTaps(null, onMenuTap),
) {
    val density = LocalDensity.current
    val key = state.layoutKey(constraints.maxWidth)
    val widthPx = (constraints.maxWidth * state.zoom).roundToInt()
    val gapPx = with(density) { PAGE_GAP.roundToPx() }
    // Item heights in pixels, page plus gap, so fractions within a page need no layout pass.
    val heights = remember(pdf, widthPx, gapPx) {
        pdf.pageSizes.map { (widthPx.toFloat() * it.height / it.width).roundToInt() + gapPx }
    }
    val list = rememberLazyListState()
    val across = rememberScrollState()

    Box(Modifier.fillMaxSize().horizontalScroll(across)) {
        LazyColumn(state = list, modifier = Modifier.fillMaxHeight().width(with(density) { widthPx.toDp() })) {
            items(pdf.pageCount) { index ->
                PdfPage(pdf, index, widthPx, heights[index] - gapPx)
            }
        }
    }

    // A changed layout (rotation, zoom) goes to the controller; one made during a restore is
    // confirmed by that restore, which restarts on the new key.
    LaunchedEffect(key) { controller.onLayout(key) }

    // Every restore ordered is scrolled to and confirmed with its own token.
    val restoring = state.phase as? Phase.Restoring
    if (restoring != null) LaunchedEffect(restoring.token, key) {
        val target = restoring.target
        val page = (target?.pageIndex ?: 0).coerceIn(0, (pdf.pageCount - 1).coerceAtLeast(0))
        withFrameNanos { } // the list and the horizontal scroll measured at this layout
        if (pdf.pageCount > 0) list.scrollToItem(page, ((target?.pageOffset ?: 0f) * heights[page]).roundToInt())
        across.scrollTo(((target?.horizontalOffset ?: 0f) * across.extent()).roundToInt())
        withFrameNanos { }
        val (landed, offset) = list.place(heights)
        controller.onRestoreApplied(restoring.token, key, landed, offset, across.fraction(), atEnd = !list.canScrollForward)
    }

    // Where the reader is; the controller drops reports made during a restore or for an old layout.
    LaunchedEffect(list, key, heights) {
        snapshotFlow { list.place(heights) to across.fraction() }
            .collect { (place, horizontal) -> controller.onScrolled(key, place.first, place.second, horizontal) }
    }
}

/** One page: white until its bitmap, rendered off the main thread, arrives. */
@Composable
private fun PdfPage(pdf: PagedDocument, index: Int, widthPx: Int, heightPx: Int) {
    val density = LocalDensity.current
    val bitmap by produceState<ImageBitmap?>(null, pdf, index, widthPx) {
        value = runCatching { pdf.render(index, min(widthPx, MAX_RENDER_WIDTH)).asImageBitmap() }.getOrNull() ?: value
    }
    Box(
        Modifier
            .padding(bottom = PAGE_GAP)
            .size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() })
            .background(Color.White)
            .semantics { contentDescription = "Page ${index + 1}" },
    ) {
        bitmap?.let { Image(it, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
    }
}

/** The first visible page and how far into it the view's top is, as a fraction. */
private fun LazyListState.place(heights: List<Int>): Pair<Int, Float> {
    val index = firstVisibleItemIndex.coerceAtMost(heights.lastIndex.coerceAtLeast(0))
    val height = heights.getOrNull(index) ?: return 0 to 0f
    return index to (firstVisibleItemScrollOffset.toFloat() / height).coerceIn(0f, 1f)
}

/** How far the scroll can go, 0 before the first measure. */
private fun ScrollState.extent() = if (maxValue == Int.MAX_VALUE) 0 else maxValue

private fun ScrollState.fraction() = extent().let { if (it > 0) value.toFloat() / it else 0f }

/**
 * Calls [onZoom] with each step of a two-finger pinch. It listens before the list does and takes
 * the pinch's events, so a pinch never scrolls; one finger passes through untouched.
 */
private fun Modifier.pinchZoom(onZoom: (Float) -> Unit) = pointerInput(Unit) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.changes.count { it.pressed } >= 2) {
                val zoom = event.calculateZoom()
                if (zoom != 1f) onZoom(zoom)
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}

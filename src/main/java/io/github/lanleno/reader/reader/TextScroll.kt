/*
 * The continuous text flow: a whole book in one scrolling list, an item per EPUB block or per PDF
 * page. The list reports where it is as it scrolls, moves only when the controller orders a
 * restore and confirms each one, and tells the controller when its geometry changes. The EPUB
 * list stores (chapter, fraction) positions through the book's flat block positions; the PDF list
 * stores (page, fraction) as they are, and has the pages near the visible ones built as it moves.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.text.TextStyle
import io.github.lanleno.reader.text.EpubBook
import io.github.lanleno.reader.text.TextDocument
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.roundToInt

/**
 * How far, 0 to 1, the list has scrolled through item [index]: 0.25 when its top quarter has gone
 * above the start of the list. An item entirely above the visible ones counts as passed (1), one
 * below them as not reached (0), and an item with no height as 0.
 */
fun LazyListState.fractionIn(index: Int): Float {
    val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        ?: return if (index < firstVisibleItemIndex) 1f else 0f
    if (info.size <= 0) return 0f
    return (-info.offset.toFloat() / info.size).coerceIn(0f, 1f)
}

/** An EPUB as one list with an item per block, chapters set apart by [CHAPTER_GAP]. */
@Composable
internal fun EpubScroll(
    book: EpubBook,
    state: ReaderUiState,
    controller: ReaderController,
    colors: ReaderColors,
    onMenuTap: () -> Unit,
) {
    // Items are the book's flat block numbers, image blocks without an image included.
    val blocks = remember(book) { book.chapters.flatten() }
    val chapterStarts = remember(book) { book.chapters.indices.map { book.positions.chapterStart(it) }.toSet() }
    val toItem = remember(book) { { chapter: Int, fraction: Float -> book.positions.toFlat(chapter, fraction) } }
    val fromItem = remember(book) { { block: Int, within: Float -> book.positions.fromFlat(block, within) } }
    val step = remember { EpubPagesStep() }
    TextScroll(blocks.size, state, controller, colors, onMenuTap, toItem, fromItem, step) { index, style, columnWidthPx ->
        EpubPagesItem(chapterStarts, blocks, style, book, columnWidthPx, index)
    }
}

/** A PDF's reflowed text as one list with an item per page. */
@Composable
internal fun PdfTextScroll(
    text: TextDocument,
    pdf: PagedDocument,
    state: ReaderUiState,
    controller: ReaderController,
    colors: ReaderColors,
    onMenuTap: () -> Unit,
) {
    // Items are pages, so stored positions are used unchanged.
    val same = remember { { page: Int, fraction: Float -> page to fraction } }
    val loader = remember(text) { TextPagesPageLoader(text) }
    TextScroll(text.pageCount, state, controller, colors, onMenuTap, same, same, loader) { index, style, columnWidthPx ->
        TextPagesItem(text, pdf, columnWidthPx, style, colors, index)
    }
}

/**
 * The list both flavours share. [toItem]/[fromItem] map stored (page, offset) positions to list
 * (item, fraction) and back; [near] is called for each item next to or on screen as the list
 * moves; [content] draws one item in the column.
 */
@Composable
private fun TextScroll(
    itemCount: Int,
    state: ReaderUiState,
    controller: ReaderController,
    colors: ReaderColors,
    onMenuTap: () -> Unit,
    toItem: (Int, Float) -> Pair<Int, Float>,
    fromItem: (Int, Float) -> Pair<Int, Float>,
    near: suspend (Int, Float) -> Unit,
    content: @Composable LazyItemScope.(index: Int, style: TextStyle, columnWidthPx: Int) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        val density = LocalDensity.current
        // The list is never paged, and its height is part of the layout identity as in the
        // paged view, so switching flows is a relayout that keeps the place.
        val key = state.layoutKey(constraints.maxWidth).copy(viewportHeight = constraints.maxHeight, paged = false)
        val margin = margin(maxWidth)
        val columnWidthPx = density.run { (maxWidth - margin * 2).roundToPx() }
        val style = remember(state.textScale, colors.text) { bodyStyle(state.textScale, colors.text) }
        val list = rememberLazyListState()

        LaunchedEffect(key) { controller.onLayout(key) }

        // Every restore the controller orders is scrolled to and confirmed with its token.
        val restoring = state.phase as? Phase.Restoring
        LaunchedEffect(restoring?.token, key) {
            val order = restoring ?: return@LaunchedEffect
            if (itemCount == 0) {
                controller.onRestoreApplied(order.token, key, 0, 0f, 0f, true)
                return@LaunchedEffect
            }
            val (item, fraction) = order.target?.let { toItem(it.pageIndex, it.pageOffset) } ?: (0 to 0f)
            val index = item.coerceIn(0, itemCount - 1)
            // The offset within the item needs its height, known only once it is laid out.
            list.scrollToItem(index)
            val height = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size ?: 0
            val target = ScrollTarget(index, (fraction * height).roundToInt())
            list.scrollToItem(target.index, target.offsetPx)
            val landed = list.firstVisibleItemIndex
            val (page, offset) = fromItem(landed, list.fractionIn(landed))
            // A target near the end can't reach the top of the list; atEnd excuses that.
            controller.onRestoreApplied(order.token, key, page, offset, 0f, !list.canScrollForward)
        }

        // The position is reported as the list scrolls; the controller drops reports made while
        // it restores.
        LaunchedEffect(list, key, fromItem) {
            snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
                .collect(TrackPositionCollector(fromItem, list, controller, key))
        }

        // Items on screen and one either side are asked for, one run at a time; a run the list
        // has since left still finishes, then the newest run is taken.
        LaunchedEffect(list, near, itemCount) {
            snapshotFlow {
                val visible = list.layoutInfo.visibleItemsInfo
                if (visible.isEmpty()) IntRange.EMPTY else visible.first().index - 1..visible.last().index + 1
            }
                .distinctUntilChanged()
                .collect { run ->
                    for (index in run) {
                        if (index !in 0 until itemCount) continue
                        try {
                            near(index, 0f)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            // An item that fails to load keeps its placeholder.
                        }
                    }
                }
        }

        LazyColumn(
            Modifier.fillMaxSize().readerTaps(LocalTextToolbar.current, onMenuTap),
            state = list,
            contentPadding = PaddingValues(horizontal = margin),
        ) {
            items(itemCount) { index -> content(index, style, columnWidthPx) }
        }
    }
}

/*
 * Lays a book out as fixed-height pages and draws them one page at a time with page turns. The
 * EPUB and PDF/TXT entry points each build a list of contents, a picture loader and a pair of
 * coordinate mappings, then hand them to the shared page view. The page view measures the contents
 * off the main thread and paginates them. It opens on the page holding the last stored position,
 * and reports every settled turn to the controller and the progress chrome. The stored position
 * lives in a small float array, and a measurement cache is shared by re-measures of the same
 * geometry, so growing sources only measure new contents.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.lanleno.reader.text.Block
import io.github.lanleno.reader.text.EpubBook
import io.github.lanleno.reader.text.TextDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** Ready runs of PDF pages are trimmed to multiples of this many pages. */
private const val READY_STEP = 4

/** Space kept above and below the text column of a page. */
private val PAGE_TOP = 36.dp
/**
 * The bottom gap is larger because it also holds the page-number footer, which is centred inside
 * it.
 */
private val PAGE_BOTTOM = 52.dp

/**
 * The page-turning book view, shared by the EPUB and the PDF/TXT flavour.
 * [toItem]/[fromItem] map between stored positions and the layout's local
 * item coords, and [scanned] says whether an item's text came from a scan
 * (always false for EPUB).
 */
@Composable
private fun BookPages(
    source: BookSource,
    itemCount: Int,
    loader: PictureLoader,
    state: ReaderUiState,
    controller: ReaderController,
    colors: ReaderColors,
    progress: BookProgress,
    controlsShown: Boolean,
    onMenuTap: () -> Unit,
    toItem: (item: Int, localCoord: Float) -> Pair<Int, Float>,
    fromItem: (item: Int, offset: Float) -> Pair<Int, Float>,
    scanned: (Int) -> Boolean = { false },
) {
    // The constraints supply the pixel width and height that every piece of page geometry below is
    // derived from.
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        val density = LocalDensity.current
        val context = LocalContext.current
        val layoutDirection = LocalLayoutDirection.current
        val cfgWidth = constraints.maxWidth
        val cfgHeight = constraints.maxHeight
        // This view is always paged, and the viewport height is part of the layout identity.
        val key = state.layoutKey(cfgWidth).copy(
            viewportHeight = cfgHeight,
            paged = true,
        )
        val margin = margin(maxWidth)
        // The colour is left unspecified so the style depends only on text scale; the text colour
        // is applied when drawing.
        val style = remember(state.textScale) { bodyStyle(state.textScale, Color.Unspecified) }

        val left = density.run { margin.toPx() }
        val top = density.run { PAGE_TOP.toPx() }
        // For example, with a 24.dp margin at density 2, a 400.dp width gives a column of 704 px.
        val contentWidth = density.run { (maxWidth - margin * 2).roundToPx() }
        // For a 1600 px tall view at density 2, this is 1600 - 72 - 104 = 1424 px of text height,
        // and the footer sits at 1600 - 52 = 1548 px.
        val contentHeight = density.run { cfgHeight - PAGE_TOP.toPx() - PAGE_BOTTOM.toPx() }
        // The footer line sits in the middle of the bottom gap.
        val frame = PageFrame(left, top, contentWidth, contentHeight, density.run { cfgHeight - PAGE_BOTTOM.toPx() / 2f })
        // This measurer is used only for background measuring in measureBook, and it is rebuilt
        // when fonts, density or direction change.
        val measurer = remember(context, density, layoutDirection) {
            TextMeasurer(createFontFamilyResolver(context), density, layoutDirection, 0)
        }
        // A new PageTurns is made whenever the geometry or style changes, because page indices
        // from an older pagination are meaningless.
        val turns = remember(frame.height, contentWidth, style) { PageTurns() }
        // Last stored position (item, coord), updated on every settled turn.
        val anchor = remember { floatArrayOf(state.pageIndex.toFloat(), 0f) }

        // Re-measure whenever the source changes; geometry changes restart with a fresh cache.
        val sourceState = rememberUpdatedState(source)
        // Restarts, with a new empty cache, only when geometry, style, measurer or turns change;
        // the value stays null until the first measurement finishes.
        val document by produceState<MeasuredBook?>(null, contentWidth, frame.height, style, measurer, turns) {
            val cache = HashMap<BookContent, Measured>()
            // Each new source is measured in full; unchanged contents are reused from the cache.
            snapshotFlow { sourceState.value }.collect { current ->
                val measured = measureBook(
                    source = current,
                    itemCount = itemCount,
                    measurer = measurer,
                    body = style,
                    columnWidthPx = contentWidth,
                    pageHeight = frame.height,
                    density = density,
                    loader = loader,
                    cache = cache,
                )
                // Open on the page holding the last stored position.
                val (item, local) = toItem(anchor[0].toInt(), anchor[1])
                // Picks the last page whose anchor is at or before the stored (item, local) pair,
                // compared item first. For example, with a stored pair of (5, 0.3) and pages
                // anchored at (5, 0) and (5, 0.5), the page at (5, 0) is chosen; a position before
                // every page falls back to page 0.
                val page = measured.layout.pages.indices.lastOrNull { p ->
                    val (pageItem, pageLocal) = measured.layout.anchor(p)
                    pageItem < item || (pageItem == item && pageLocal <= local)
                } ?: 0
                // The page is shown, not reported as a turn, before the value is published, so the
                // first frame of a new layout already shows the right page.
                turns.count = measured.layout.pageCount
                turns.show(page)
                value = measured
            }
        }

        LaunchedEffect(key) { controller.onLayout(key) }

        val loadedBook = document
        // A spinner is shown until the first measurement arrives.
        if (loadedBook == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
            return@BoxWithConstraints
        }

        val scope = rememberCoroutineScope()
        // A second measurer with no cache is used for drawing the renderer's text and the footer
        // labels.
        val textMeasurer = rememberTextMeasurer(cacheSize = 0)
        val renderer = remember(loadedBook, textMeasurer, style, contentWidth) {
            PageRenderer(loadedBook, textMeasurer, style, contentWidth)
        }
        // Bitmaps are keyed by piece index, which only has meaning within one measured book, so
        // the map starts empty for each book.
        val loadedImages = remember(loadedBook) { mutableStateMapOf<Int, ImageBitmap>() }

        // These wrappers let the long-lived turn callback and gesture handlers read the current
        // key, controls flag and menu action without being rebuilt.
        val keyState = rememberUpdatedState(key)
        val controlsDown = rememberUpdatedState(controlsShown)
        val menu = rememberUpdatedState(onMenuTap)
        val shown = turns.current
        // Report each settled turn to the controller and the page to the progress chrome.
        SideEffect {
            // Reassigned after every successful composition so the callback uses the current book
            // and mapping. It converts the settled page's anchor to stored coords and records them
            // in the array, so a later re-measure reopens there. It then reports them with a zero
            // offset.
            turns.onTurned = { target ->
                val (item, local) = loadedBook.layout.anchor(target)
                val (itemIndex, coord) = fromItem(item, local)
                anchor[0] = itemIndex.toFloat()
                anchor[1] = coord
                controller.onScrolled(keyState.value, itemIndex, coord, 0f)
            }
            progress.setPage(shown)
        }
        // Expose the page count and seeking to the progress chrome while this book is shown.
        DisposableEffect(loadedBook) {
            // The book counts as partial while its source carries a preparing label.
            progress.count = loadedBook.layout.pageCount
            progress.setPartial(loadedBook.source.preparing != null)
            progress.setSeek { target -> turns.jump(target.toInt()) }
            // Seeking is withdrawn on dispose so the chrome can't jump a turns object that belongs
            // to a book that is no longer shown.
            onDispose { progress.setSeek(null) }
        }

        // A pending restore moves the pages to its target once the book is laid out.
        val restoring = state.phase as? Phase.Restoring
        // The restore token is part of the keys, so a repeated restore to the same target still
        // runs again.
        val activeToken = restoring?.token
        LaunchedEffect(activeToken, key, loadedBook) {
            // A newer layout can be published before this effect starts, and turns is shared with it;
            // the newer layout's own effect then applies the restore.
            if (document === loadedBook) restoreAnchor(controller, restoring, loadedBook, anchor, toItem, fromItem, turns, key)
        }
        // Load the pictures of the shown page.
        LaunchedEffect(loadedBook, shown) {
            // During a re-measure, the shown index may be past the new page list; then nothing is
            // loaded.
            val page = loadedBook.layout.pages.getOrNull(shown) ?: return@LaunchedEffect
            for (slice in page.slices) {
                val picture = loadedBook.contents[slice.piece] as? BookContent.Picture ?: continue
                // Bitmaps stay in the map for the whole book, so turning back to a page never
                // reloads them. A loader that returns null leaves the placeholder, and that
                // picture is tried again the next time the page is shown.
                if (slice.piece in loadedImages) continue
                val image = loader.image(picture, loadedBook.pictureWidths[slice.piece].roundToInt()) ?: continue
                loadedImages[slice.piece] = image
            }
        }

        val pageNumberStyle = remember(colors) { TextStyle(color = colors.muted, fontSize = 12.sp) }
        Canvas(
            Modifier
                .fillMaxSize()
                .pageGestures(turns, scope, { controlsDown.value }, { menu.value() }),
        ) {
            // The draw lambda may be asked for pages outside the book, such as the neighbour
            // beyond either end; those get only the background.
            drawTurn(turns, colors.background) { page ->
                drawRect(colors.background)
                if (page >= 0 && page < loadedBook.layout.pages.size) {
                    drawPageText(loadedBook, page, renderer, frame, colors, loadedImages)
                    val item = loadedBook.layout.pages[page].item
                    val preparing = loadedBook.source.preparing
                    // For page index 4 of 120 the footer reads "5 of 120". While pages are still
                    // being prepared, it reads "5 · " followed by the preparing label.
                    val position = if (preparing != null) {
                        "${page + 1} \u00b7 $preparing"
                    } else {
                        "${page + 1} of ${loadedBook.layout.pageCount}"
                    }
                    val label = (if (scanned(item)) "Scanned text \u00b7 " else "") + position
                    // The label is measured again on every frame it is drawn.
                    val result = textMeasurer.measure(AnnotatedString(label), pageNumberStyle)
                    drawText(
                        result,
                        topLeft = Offset(
                            (size.width - result.size.width) / 2f,
                            frame.footer - result.size.height / 2f,
                        ),
                    )
                }
            }
        }
    }
}

/** Paints one [page]: text slices clipped to their lines, pictures centred in
 *  the column, with a faint placeholder until the picture is loaded. */
private fun DrawScope.drawPageText(
    b: MeasuredBook,
    page: Int,
    renderer: PageRenderer,
    frame: PageFrame,
    colors: ReaderColors,
    images: Map<Int, ImageBitmap>,
) {
    // Each slice is a vertical run of one piece, and its y is measured from the top of the text
    // column.
    for (slice in b.layout.pages[page].slices) {
        val sliceTop = frame.top + slice.y
        when (b.contents[slice.piece]) {
            is BookContent.Text -> {
                // The renderer's layout holds every line of the piece, and a slice shows the lines
                // from `from` up to, but not including, `to`.
                val layout = renderer.layout(slice.piece)
                // A slice starting past the last line has nothing to draw.
                if (slice.from < layout.lineCount) {
                    val y0 = sliceTop
                    val y1 = sliceTop + layout.getLineBottom(slice.to.coerceAtMost(layout.lineCount) - 1) - layout.getLineTop(slice.from)
                    // Shifts the whole layout up so that line `from` lands on the slice's top; in
                    // the example above, dy is 280.
                    val dy = y0 - layout.getLineTop(slice.from)
                    // The clip hides the lines of the same layout above and below the slice, which
                    // fall on other pages.
                    clipRect(0f, y0, size.width, y1) {
                        drawText(layout, colors.text, Offset(frame.left, dy))
                    }
                }
            }
            is BookContent.Picture -> {
                // A slice may show only part of the picture; scale its width to match.
                val scale = b.pieces[slice.piece].height.takeIf { it > 0 }
                    ?.let { slice.height / it } ?: 1f
                val width = b.pictureWidths[slice.piece] * scale
                // Pictures are centred horizontally within the text column.
                val left = frame.left + (frame.width - width) / 2f
                val bitmap = images[slice.piece]

                if (bitmap != null) {
                    drawImage(
                        image = bitmap,
                        dstOffset = IntOffset(left.roundToInt(), sliceTop.roundToInt()),
                        dstSize = IntSize(width.roundToInt(), slice.height.roundToInt()),
                    )
                } else {
                    // The faint rectangle keeps the picture's space visible until its bitmap
                    // arrives.
                    drawRect(
                        color = colors.muted.copy(alpha = 0.08f),
                        topLeft = Offset(left, sliceTop),
                        size = Size(width, slice.height),
                    )
                }
            }
        }
    }
}

/**
 * Turns each content into a Piece on the Default dispatcher, reusing cached pieces and widths,
 * then paginates all pieces to the page height. Contents that yield no piece are dropped. This
 * keeps the returned contents, pieces and picture widths index-aligned, so a slice's piece index
 * addresses all three.
 */
internal suspend fun measureBook(
    source: BookSource,
    itemCount: Int,
    measurer: TextMeasurer,
    body: TextStyle,
    columnWidthPx: Int,
    pageHeight: Float,
    density: Density,
    loader: PictureLoader,
    cache: MutableMap<BookContent, Measured>,
): MeasuredBook =
    withContext(Dispatchers.Default) {
        val live = ArrayList<BookContent>(source.contents.size)
        val pieces = ArrayList<Piece>(source.contents.size)
        val pictureWidths = ArrayList<Float>(source.contents.size)
        // Only the width is bounded; text may grow to any height, and the paginator later splits
        // it between lines.
        val constraints = Constraints(maxWidth = columnWidthPx)
        for (content in source.contents) {
            // Lets a superseded measurement stop between contents instead of finishing the whole
            // book.
            coroutineContext.ensureActive()
            // A cache hit is valid because the cache lives only as long as one geometry and style.
            val cached = cache[content]
            if (cached != null) {
                pieces += cached.piece
                pictureWidths += cached.width
                live += content
                continue
            }
            // The chapter gap is added in front of whatever gap the content kind adds itself.
            val chapterGap = if (content.chapterStart) density.run { CHAPTER_GAP.toPx() } else 0f
            when (content) {
                is BookContent.Text -> {
                    val text = content
                    val layout = measurer.measure(
                        text = annotated(text.block),
                        style = styled(text.block, body),
                        constraints = constraints,
                    )

                    // Headings get extra space around them and are marked to stay with the
                    // following piece.
                    val heading = text.block.kind == Block.Kind.HEADING
                    // Line tops and bottoms are copied out so the paginator can break a text piece
                    // between any two lines.
                    val tops = FloatArray(layout.lineCount) { layout.getLineTop(it) }
                    val bottoms = FloatArray(layout.lineCount) { layout.getLineBottom(it) }

                    pieces += Piece(
                        item = text.item,
                        lineTops = tops,
                        lineBottoms = bottoms,
                        gapBefore = chapterGap + if (heading) {
                            density.run { HEADING_GAP_BEFORE.toPx() }
                        } else 0f,
                        gapAfter = if (heading) {
                            density.run { HEADING_GAP_AFTER.toPx() }
                        } else 0f,
                        breakBefore = text.chapterStart,
                        keepWithNext = heading,
                    )
                    // Text pieces get a zero picture width so the widths stay aligned with the
                    // pieces.
                    pictureWidths += 0f
                    cache[content] = Measured(pieces.last(), 0f)
                }

                is BookContent.Picture -> {
                    // A picture with an unknown or non-positive size is skipped entirely. It is
                    // not cached, so it is asked for again on the next measurement.
                    val size = loader.size(content) ?: continue
                    if (size.width <= 0 || size.height <= 0) continue
                    // PDF pages take the full column width; other pictures keep their
                    // natural width, capped by the column.
                    val width = if (content.pdfPage != null) {
                        columnWidthPx.toFloat()
                    } else {
                        // For example, a 300-wide picture at density 2 takes 600 px, and it is
                        // capped at the column width if that is smaller.
                        minOf(columnWidthPx.toFloat(), size.width * density.density)
                    }
                    // Keeps the aspect ratio: a 300 by 200 picture drawn 600 px wide is 400 px
                    // tall.
                    val height = size.height * width / size.width
                    pieces += Piece(
                        item = content.item,
                        pictureHeight = height,
                        gapBefore = chapterGap + density.run { PICTURE_GAP.toPx() },
                        gapAfter = density.run { PICTURE_GAP.toPx() },
                        breakBefore = content.chapterStart,
                    )
                    pictureWidths += width
                    cache[content] = Measured(pieces.last(), width)
                }
            }
            live += content
        }
        val layout = BookLayout.paginate(pieces, itemCount, pageHeight)
        MeasuredBook(source, live, pieces, pictureWidths.toFloatArray(), layout)
    }

/**
 * The EPUB flavour: one item per block, so the item count is the book's total
 * block count and stored coords map through the book's flat positions.
 */
@Composable
fun EpubBookPages(
    book: EpubBook,
    state: ReaderUiState,
    controller: ReaderController,
    colors: ReaderColors,
    progress: BookProgress,
    controlsShown: Boolean,
    onMenuTap: () -> Unit,
) {
    // Every block, including an image block with no image, uses up one item index. This keeps
    // items equal to the book's flat block numbers.
    val source = remember(book) {
        val contents = ArrayList<BookContent>()
        var itemIndex = 0
        for ((chapterIndex, chapter) in book.chapters.withIndex()) {
            chapter.forEachIndexed { blockIndex, block ->
                val chapterStart = chapterIndex > 0 && blockIndex == 0
                if (block.kind == Block.Kind.IMAGE) {
                    block.image?.let { contents += BookContent.Picture(item = itemIndex, source = it, pdfPage = null, chapterStart = chapterStart) }
                } else contents += BookContent.Text(item = itemIndex, block = block, chapterStart = chapterStart)
                itemIndex++
            }
        }
        contents }
    val loader = remember(book) {
        object : PictureLoader {
            /**
             * Size lookups and decoding run on the IO dispatcher.
             */
            override suspend fun size(picture: BookContent.Picture): IntSize? = withContext(Dispatchers.IO) { book.size(picture) }
            override suspend fun image(picture: BookContent.Picture, widthPx: Int): ImageBitmap? = withContext(Dispatchers.IO) { book.image(picture, widthPx) }
        }
    }
    val contents = remember (source) { BookSource(source, 0 until book.positions.totalBlocks) }
    val itemCount = book.positions.totalBlocks
    // Stored (block, fraction) positions are converted to and from the book's flat coordinates
    // through its positions table.
    val toItem = remember(book) { { block: Int, frac: Float -> book.positions.toFlat(block, frac) } }
    val fromItem = remember(book) { { block: Int, coord: Float -> book.positions.fromFlat(block, coord) } }
    BookPages(source = contents, itemCount = itemCount, loader = loader, state = state, controller = controller, colors = colors, progress = progress, controlsShown = controlsShown, onMenuTap = onMenuTap, toItem = toItem, fromItem = fromItem)
}

/**
 * The PDF/TXT flavour: one item per page over identity coords. The text of the
 * loaded pages around the reading spot is laid out; a page without text shows
 * as a rendered picture of the page.
 */
@Composable
fun PdfBookPages(
    text: TextDocument,
    pdf: PagedDocument,
    state: ReaderUiState,
    controller: ReaderController,
    colors: ReaderColors,
    progress: BookProgress,
    controlsShown: Boolean,
    onMenuTap: () -> Unit,
) {
    // The page to follow: a pending restore target, else the current page,
    // clamped to the document.
    val anchorRaw = (state.phase as? Phase.Restoring)?.target?.pageIndex ?: state.pageIndex
    // For a zero-page document the upper bound is held at 0, so the range stays valid and the
    // anchor is 0.
    val anchor = anchorRaw.coerceIn(0, (text.pageCount - 1).coerceAtLeast(0))
    val anchorState = rememberUpdatedState(anchor)
    // Created once per document, this derivation reads the anchor through the updated state so it
    // always follows the newest anchor.
    val readyRange = remember(text) { derivedStateOf { readyRun(text, anchorState.value) } }

    // Load the anchor page and the one after it; failures are ignored.
    LaunchedEffect(text, anchor) {
        // Requests the anchor page and the next one, capped at the page count. A failure on one
        // page doesn't stop the request for the other.
        val end = minOf(text.pageCount, anchor + 2)
        for (p in anchor until end) {
            runCatching { text.page(p) }
        }
    }
    // Contents are built once per page and then reused, so measureBook sees the same objects again
    // and hits its cache.
    val cache = remember(text) { HashMap<Int, List<BookContent>>() }
    val contents = remember(readyRange.value, text) {
        val range = readyRange.value ?: return@remember null
        val list = ArrayList<BookContent>()
        for (pageIndex in range) {
            // The fallback picture is cached too, so a page that was empty when first seen keeps
            // showing as a rendered picture.
            list += cache.getOrPut(pageIndex) {
                val page = text.loaded[pageIndex]
                if (page != null && !page.isEmpty) {
                    // Image blocks from page text are dropped; a page's pictures only ever appear
                    // through the whole-page rendering.
                    page.blocks
                        .filter { it.kind != Block.Kind.IMAGE }
                        .map { BookContent.Text(item = pageIndex, block = it, chapterStart = false) }
                } else {
                    listOf(BookContent.Picture(item = pageIndex, source = null, pdfPage = pageIndex, chapterStart = false))
                }
            }
        }
        // The preparing label is set only while the run doesn't cover the whole document.
        val whole = range.first == 0 && range.last == text.pageCount - 1
        BookSource(
            list,
            range,
            if (whole) null else "Preparing pages: ${text.loaded.size} of ${text.pageCount}",
        )
    }

    // The run is null until the anchor page is loaded, and a spinner is shown meanwhile.
    if (contents == null) {
        Box(Modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    val loader = remember(pdf) {
        object : PictureLoader {
            /**
             * Page sizes come from the PDF; a page without a known size returns null, and
             * measureBook then skips it.
             */
            override suspend fun size(picture: BookContent.Picture): IntSize? = picture.pdfPage?.let { pageIndex ->
                pdf.pageSizes.getOrNull(pageIndex)?.let { size ->
                    IntSize(size.width, size.height)
                }
            }
            override suspend fun image(picture: BookContent.Picture, widthPx: Int): ImageBitmap? = picture.pdfPage?.let { pageIndex ->
                runCatching {
                    // A render failure yields null, so the page keeps its placeholder.
                    pdf.render(pageIndex, widthPx).asImageBitmap()
                }.getOrNull()
            }
        }
    }
    val itemCount = text.pageCount
    // PDF items are pages, so stored positions are used unchanged.
    val toItem = remember { { block: Int, frac: Float -> block to frac } }
    val fromItem = remember { { block: Int, coord: Float -> block to coord } }
    // An item counts as scanned only when its loaded page reports recognized text; pages that
    // aren't loaded never do.
    val scanned = remember(text) { { item: Int -> text.loaded[item]?.recognized == true } }
    BookPages(source = contents, itemCount = itemCount, loader = loader, state = state, controller = controller, colors = colors, progress = progress, controlsShown = controlsShown, onMenuTap = onMenuTap, toItem = toItem, fromItem = fromItem, scanned = scanned)
}

/** The run of loaded pages around [anchor], or null while the anchor isn't loaded.
 *  Unless the run reaches a document end, its ends are trimmed to multiples of
 *  READY_STEP, never past the anchor. */
private fun readyRun(text: TextDocument, anchor: Int) : IntRange? {
    // Without the anchor page there is no run, and the caller shows a spinner.
    if (!text.loaded.containsKey(anchor)) return null
    // Loaded pages behind the anchor
    var lo = anchor
    // Walks outward over consecutive loaded pages only, so the run never spans a gap.
    while ((lo - 1) in  text.loaded){
        lo--
    }
    // Loaded pages ahead of the anchor
    var hi = anchor
    while ((hi + 1) in text.loaded) {
        hi++
    }
    // For example, with anchor 5 and pages 2 to 10 loaded out of 20, hi drops from 10 to 8. If
    // trimming would fall below the anchor, hi stays at the anchor. The run, and the re-measure it
    // triggers, therefore grows in steps of READY_STEP pages.
    if (hi != text.pageCount - 1) hi = maxOf(anchor, hi - hi % READY_STEP)
    // With the same example, lo rises from 2 to 4, which is still no later than the anchor at 5,
    // so the run is 4..8. A lo that is already a multiple of READY_STEP is left as it is.
    if (lo != 0) lo = minOf(anchor, lo + (READY_STEP - lo % READY_STEP) % READY_STEP)
    return lo..hi
}

/*
 * The pieces the continuous text list is made of: one block (text in its kind's style, or a
 * picture through an image slot), an EPUB picture decoded off the main thread, and one PDF page
 * (its reflowed blocks once the text document has built it, else the rendered page). Gaps around
 * headings and pictures are the paged view's, so a book reads alike in both flows.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.lanleno.reader.text.Block
import io.github.lanleno.reader.text.EpubBook
import io.github.lanleno.reader.text.TextDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Label over a page whose text was read off its image. */
private const val SCANNED = "Scanned text"

/**
 * One block: text in [styled] form of [style], or for an image block whatever [image] shows for
 * its path. Headings and pictures keep the paged view's gaps around them.
 */
@Composable
internal fun BlockView(block: Block, style: TextStyle, image: @Composable (path: String) -> Unit) {
    when (block.kind) {
        Block.Kind.IMAGE -> {
            val path = block.image ?: return
            Box(Modifier.fillMaxWidth().padding(vertical = PICTURE_GAP), contentAlignment = Alignment.Center) {
                image(path)
            }
        }
        Block.Kind.HEADING -> Text(
            annotated(block),
            Modifier.fillMaxWidth().padding(top = HEADING_GAP_BEFORE, bottom = HEADING_GAP_AFTER),
            style = styled(block, style),
        )
        Block.Kind.PARAGRAPH -> Text(annotated(block), Modifier.fillMaxWidth(), style = styled(block, style))
    }
}

/**
 * The book's image at [path], decoded on the IO dispatcher no wider than the column. It is drawn
 * at its natural size in dp, capped at the column, as the paged view draws it; nothing shows
 * until it is decoded, or at all when it can't be.
 */
@Composable
internal fun EpubImage(book: EpubBook, path: String, columnWidthPx: Int) {
    val bitmap by produceState<ImageBitmap?>(null, book, path, columnWidthPx) {
        val loader = EpubImageBitmapLoader(book, path, columnWidthPx)
        value = withContext(Dispatchers.IO) { runCatching { loader(this) }.getOrNull() }?.asImageBitmap()
    }
    val image = bitmap ?: return
    val density = LocalDensity.current
    // The bitmap is at most the column wide, so at density 2 a 100 px image shows 200 px wide.
    val width = minOf(columnWidthPx.toFloat(), image.width * density.density)
    val height = width * image.height / image.width
    Image(image, contentDescription = null, modifier = Modifier.size(density.run { width.toDp() }, density.run { height.toDp() }))
}

/**
 * PDF page [index] in the continuous list. Until the text document has built the page it holds
 * the page's shape; then it shows the page's reflowed blocks (labelled when they came from a
 * scan), or, for a page without text, the page rendered at the column width.
 */
@Composable
internal fun TextPage(
    text: TextDocument,
    pdf: PagedDocument,
    index: Int,
    columnWidthPx: Int,
    style: TextStyle,
    colors: ReaderColors,
) {
    val page = text.loaded[index]
    when {
        page == null -> PagePlaceholder(pdf, index, colors)
        page.isEmpty -> PageImage(pdf, index, columnWidthPx, colors)
        else -> Column(Modifier.fillMaxWidth()) {
            if (page.recognized) {
                Text(SCANNED, Modifier.padding(vertical = 8.dp), style = TextStyle(color = colors.muted, fontSize = 12.sp))
            }
            for (block in page.blocks) {
                // A page's pictures only appear through the rendered page, as in the paged view.
                if (block.kind != Block.Kind.IMAGE) BlockView(block, style) {}
            }
        }
    }
}

/** Page [index] rendered [widthPx] wide off the main thread; its placeholder stays on failure. */
@Composable
private fun PageImage(pdf: PagedDocument, index: Int, widthPx: Int, colors: ReaderColors) {
    val bitmap by produceState<ImageBitmap?>(null, pdf, index, widthPx) {
        value = withContext(Dispatchers.IO) { runCatching { pdf.render(index, widthPx).asImageBitmap() }.getOrNull() }
    }
    val image = bitmap
    if (image == null) {
        PagePlaceholder(pdf, index, colors)
        return
    }
    Image(
        image,
        contentDescription = null,
        modifier = Modifier.padding(vertical = PICTURE_GAP).fillMaxWidth().aspectRatio(image.width.toFloat() / image.height),
    )
}

/** A faint box of the page's shape at the column width, so the list keeps its length. */
@Composable
private fun PagePlaceholder(pdf: PagedDocument, index: Int, colors: ReaderColors) {
    val size = pdf.pageSizes.getOrNull(index)
    val ratio = if (size != null && size.width > 0 && size.height > 0) size.width.toFloat() / size.height else 1f / 1.414f
    Box(
        Modifier
            .padding(vertical = PICTURE_GAP)
            .fillMaxWidth()
            .aspectRatio(ratio)
            .background(colors.muted.copy(alpha = 0.08f)),
    )
}

/*
 * Renders one lazy list item of a text document as a page, passing the paged document, column
 * width, style and colors through to TextPage unchanged.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import io.github.lanleno.reader.text.TextDocument

@Composable
internal fun LazyItemScope.TextPagesItem(
    text: TextDocument,
    pdf: PagedDocument,
    columnWidthPx: Int,
    style: TextStyle,
    colors: ReaderColors,
    index: Int
) {
    TextPage(text, pdf, index, columnWidthPx, style, colors)
}

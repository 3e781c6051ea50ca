/*
 * Renders one block of an EPUB book inside a lazy list, with vertical space where a new chapter
 * begins, and hands any image path in the block to a loader limited to the column width.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import io.github.lanleno.reader.text.Block
import io.github.lanleno.reader.text.EpubBook

// One lazy list item: a gap before each chapter start (except the first block), then the block.
@Composable
internal fun LazyItemScope.EpubPagesItem(
    chapterStarts: Set<Int>,
    blocks: List<Block>,
    style: TextStyle,
    book: EpubBook,
    columnWidthPx: Int,
    index: Int
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The index > 0 test keeps the gap off the top of the list even when block 0 is a chapter
        // start; with chapterStarts {0, 12}, only item 12 gets CHAPTER_GAP.
        if (index > 0 && index in chapterStarts) Box(Modifier.height(CHAPTER_GAP))
        // The Column stacks the gap above the block.
        BlockView(blocks[index], style) { path -> EpubImage(book, path, columnWidthPx) }
    }
}

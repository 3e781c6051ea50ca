/*
 * Measures the book, then publishes it as produced state once no page turn is in progress. Before
 * publishing, it updates the turn state's page count and shows the page containing the saved
 * anchor.
 */
package io.github.lanleno.reader.reader

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first

private suspend fun ProduceStateScope<MeasuredBook>.loadBook(
	source: BookSource,
	itemCount: kotlin.Int,
	measurer: TextMeasurer,
	style: TextStyle,
	columnWidthPx: kotlin.Int,
	frame: PageFrame,
	density: Density,
	pictures: PictureLoader,
	measured: ConcurrentHashMap<BookContent, Measured>,
	turns: PageTurns,
	anchorToItem: (Int, Float) -> Pair<Int, Float>,
	anchor: FloatArray
) {
	val measuredBook = measureBook(
			source,
			itemCount,
			measurer,
			style,
			columnWidthPx,
			frame.height,
			density,
			pictures,
			measured
		)
	// Wait until no page turn is in progress before applying the new layout.
	snapshotFlow { turns.turn }.first { it == null }
	// The count comes from the new layout before any page is shown in it.
	turns.count = measuredBook.layout.pageCount
	// With no pages, the shown page is left as it was.
	if (measuredBook.layout.pageCount > 0)
			// anchor holds a page index and offset as floats, which are converted to an item
			// position before looking up its page.
			anchorToItem(anchor[0].toInt(), anchor[1]).let { (index, offset) ->
					turns.show(measuredBook.layout.pageFor(index, offset))
				}
	// Publishing comes last, so the new layout appears only after turns has been updated for it.
	value = measuredBook
}

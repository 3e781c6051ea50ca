/*
 * Applies a pending restore. It converts the saved reading position to an item and offset, shows
 * the page holding it, then reports that page's anchor back to the controller with the restore
 * token.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.model.ReadingPosition

internal suspend fun restoreAnchor(
	controller: ReaderController,
	restoring: Phase.Restoring?,
	measuredBook: MeasuredBook,
	anchor: FloatArray,
	anchorToItem: (Int, Float) -> Pair<Int, Float>,
	anchorFromItem: (Int, Float) -> Pair<Int, Float>,
	turns: PageTurns,
	layoutKey: LayoutKey
) {
	// There is nothing to restore unless a Restoring phase is given.
	val shift = restoring ?: return
	val target: ReadingPosition? = shift.target
	val (itemIndex, itemOffset) = anchorToItem(
				target?.pageIndex ?: 0,
				target?.pageOffset ?: 0F
			)
	// Returns before touching anchor or turns if the converted item is outside the source's items.
	if (itemIndex !in measuredBook.source.items) return
	anchor[0] = (shift.target?.pageIndex ?: 0).toFloat()
	anchor[1] = shift.target?.pageOffset ?: 0F
	// An empty layout has no pages, so page 0 is used.
	val turn = when (measuredBook.layout.pageCount == 0) {
		true -> 0
		else -> measuredBook.layout.pageFor(itemIndex, itemOffset)
	}
	turns.show(turn)
	// With no pages, the reported position is item 0 at offset 0.
	val (restIndex, restOffset) = when (measuredBook.layout.pageCount == 0) {
		true -> 0 to 0F
		else -> measuredBook.layout.anchor(turn).let { (index, offset) -> anchorFromItem(index, offset) }
	}
	// The last argument is true on the final page; with zero pages, turn 0 >= -1 also makes it
	// true.
	controller.onRestoreApplied(
				shift.token,
				layoutKey,
				restIndex,
				restOffset,
				0F,
				turn >= measuredBook.layout.pageCount - 1
			)
}

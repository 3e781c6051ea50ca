/*
 * Bundles a fixed set of reader arguments into a function of a composer and an int, so the held
 * object can later be invoked to run bookPagesContent with them.
 */
package io.github.lanleno.reader.reader

import androidx.compose.runtime.Composer

private class BookPagesContentLambda(
	val source: BookSource,
	val index: Int,
	val loader: PictureLoader,
	val state: ReaderUiState,
	val controller: ReaderController,
	val colors: ReaderColors,
	val progress: BookProgress,
	val flag: Boolean,
	val onBack: () -> Unit,
	val onPage: (List<BookItem>?, Map<Int, Int>?) -> Unit,
	val onItem: (Int, Float) -> Unit,
	val onLayout: (Int) -> Unit,
	val widthPx: Int,
	val heightPx: Int,
	val count: Int
) : Function2<Composer?, Int?, Unit> {
	/**
	 * Captured values go first, in declaration order, and the composer and int follow.
	 */
	override operator fun invoke(p1: Composer?, p2: Int?) =
		bookPagesContent(
			source, index, loader, state, controller, colors, progress, flag,
			onBack, onPage, onItem, onLayout, widthPx, heightPx, count, p1, p2
		)
}

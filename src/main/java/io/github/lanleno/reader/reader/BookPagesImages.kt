/*
 * Keeps a snapshot map of decoded pictures for pages near the current one. It collects the picture
 * pieces on pages from one before to two after, drops bitmaps no longer wanted, and loads missing
 * ones at their measured width.
 */
package io.github.lanleno.reader.reader

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.roundToInt

private suspend fun loadImages(
	measuredBook: MeasuredBook,
	currentPage: kotlin.Int,
	images: SnapshotStateMap<kotlin.Int, ImageBitmap>,
	pictures: PictureLoader
) {
		// Load only pictures rendered on / near the visible page.
		val layout = measuredBook.layout
		// For page 5 this checks pages 4 to 7, skipping indices outside the layout.
		val wanted = (currentPage - 1..currentPage + 2)
				.filter { it in layout.pages.indices }
				.flatMap { layout.pages[it].slices }
				.map { it.piece }
				.filter { measuredBook.contents[it] is BookContent.Picture }
				.toSet()
		(images.keys - wanted).forEach { images.remove(it) }
		wanted.forEach { piece ->
					if (!images.containsKey(piece)) {
								val picture = measuredBook.contents[piece] as BookContent.Picture
								// The measured width is rounded and kept at a minimum of 1 pixel.
								val width = measuredBook.pictureWidths[piece].roundToInt().coerceAtLeast(1)
								// A null image leaves the piece absent, so the next call tries it
								// again.
								pictures.image(picture, width)?.let { images[piece] = it }
							}
				}
	}

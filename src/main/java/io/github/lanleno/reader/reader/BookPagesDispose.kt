/*
 * When the effect leaves composition, it resets the progress count to zero.
 */
package io.github.lanleno.reader.reader

import androidx.compose.runtime.DisposableEffectResult

private class BookPagesDispose(
	val progress: BookProgress
) : DisposableEffectResult {
	override fun dispose() {
		progress.count = 0
	}
}

/*
 * Forwards the current layout key to the controller from a suspending effect.
 */
package io.github.lanleno.reader.reader

private suspend fun layoutEffect(
	controller: ReaderController,
	layoutKey: LayoutKey
) {
	controller.onLayout(layoutKey)
}

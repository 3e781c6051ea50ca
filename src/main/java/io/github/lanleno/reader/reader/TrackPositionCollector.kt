/*
 * Turns scroll updates from a lazy list into reading positions, which it reports to a reader
 * controller under the current layout key.
 */
package io.github.lanleno.reader.reader

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Maps the first visible item and its scroll fraction to a reading position and reports it.
internal class TrackPositionCollector(
    private val fromItem: (Int, Float) -> Pair<Int, Float>,
    private val listState: LazyListState,
    private val controller: ReaderController,
    private val layoutKey: LayoutKey
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // Only value.first is used; the fraction is read from listState at emit time, not taken
        // from the emitted pair.
        val (index, fraction) = fromItem(value.first, listState.fractionIn(value.first))
        controller.onScrolled(layoutKey, index, fraction, 0f)
    }
}

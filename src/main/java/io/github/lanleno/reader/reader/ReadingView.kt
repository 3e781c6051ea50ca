/*
 * Sealed choice of reader body: Pages, or Text carrying the TextFlow it uses.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.text.TextFlow

/**
 * How the reader body presents: as pages, or as text in a chosen [TextFlow].
 */
internal sealed interface ReadingView {
    /** Text shown in the chosen [flow]. */
    data class Text(val flow: TextFlow) : ReadingView
    data object Pages : ReadingView
}

/*
 * Requests the text document's page for a list index, clamped into range (0..0 when it has no
 * pages), and ignores the offset.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.text.TextDocument

internal class TextPagesPageLoader(
    private val document: TextDocument
) : suspend (Int, Float) -> Unit {
    override suspend fun invoke(index: Int, offset: Float) {
        document.page(index.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0)))
    }
}

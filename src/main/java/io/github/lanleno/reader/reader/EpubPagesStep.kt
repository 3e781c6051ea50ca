/*
 * Provides a suspend callback that returns at once for any direction and velocity.
 */
package io.github.lanleno.reader.reader

// Scroll callback for EPUB pages; it has nothing to load.
internal class EpubPagesStep : suspend (Int, Float) -> Unit {
    override suspend fun invoke(direction: Int, velocity: Float) = Unit
}

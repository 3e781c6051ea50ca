/*
 * A block of laid-out text or an image, made of styled spans.
 */
package io.github.lanleno.reader.text

data class Block(
    val kind: Kind,
    val spans: List<Span> = emptyList(),
    /** Extra indent. */
    val indented: Boolean = false,
    /** Text continues from the previous block with no gap. */
    val continuation: Boolean = false,
    /** Source href for [Kind.IMAGE]; null for text blocks. */
    val image: String? = null,
) {
    enum class Kind { PARAGRAPH, HEADING, IMAGE }

    /**
     * The text is rebuilt on every access by joining the span texts with no separator.
     */
    val text: String get() = spans.joinToString(separator = "") { it.text }
}

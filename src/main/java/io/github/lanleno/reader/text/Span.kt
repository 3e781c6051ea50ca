package io.github.lanleno.reader.text

/** A styled run of text. */
data class Span(val text: String, val bold: Boolean = false, val italic: Boolean = false)

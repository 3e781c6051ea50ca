package io.github.lanleno.reader.text

/** How a text-based book flows: in pages or as one long scroll. */
enum class TextFlow { PAGED, CONTINUOUS }

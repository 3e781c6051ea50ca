package io.github.lanleno.reader.reader

/** Page-by-page PDF view vs reflowed real text (see [io.github.lanleno.reader.text.TextFlow]). */
enum class ReadingMode { PAGES, TEXT }

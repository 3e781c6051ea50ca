package io.github.lanleno.reader.reader

/** What the reader loads before it can show a book: its title, the open document and how to show it. */
class LoadedDocument(
    val title: String,
    val document: ReaderDocument,
    val mode: ReadingMode,
    val textScale: Float,
)

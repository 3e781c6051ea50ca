/*
 * An open document exposing its page count; being Closeable, its holder releases it with `close`.
 */
package io.github.lanleno.reader.reader

import java.io.Closeable

interface ReaderDocument : Closeable {
    val pageCount: Int
}

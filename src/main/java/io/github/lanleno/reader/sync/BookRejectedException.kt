/*
 * Plain exception type that carries only a message, with no cause.
 */
package io.github.lanleno.reader.sync

class BookRejectedException(message: String) : Exception(message)

/*
 * Exception for a file that is neither PDF nor EPUB.
 */
package io.github.lanleno.reader.data

class UnsupportedFormatException : Exception("Only PDF and EPUB files are supported")

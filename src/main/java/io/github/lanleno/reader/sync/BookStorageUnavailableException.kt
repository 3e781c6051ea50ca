package io.github.lanleno.reader.sync

/** The server has no book storage. */
class BookStorageUnavailableException : SyncUnavailableException("the server has no book storage")

package io.github.lanleno.reader.sync

/** A transient failure to reach the server. */
open class SyncUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)

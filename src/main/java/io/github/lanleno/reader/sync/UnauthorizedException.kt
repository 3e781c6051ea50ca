package io.github.lanleno.reader.sync

/** HTTP 401: the session is no longer valid. */
class UnauthorizedException : SyncUnavailableException("HTTP 401: session is no longer valid")

package io.github.lanleno.reader.account

/** The result of a completed sign-in: the current [token] and the signed-in [email]. */
data class AccountSessionInfo(val token: String, val email: String)

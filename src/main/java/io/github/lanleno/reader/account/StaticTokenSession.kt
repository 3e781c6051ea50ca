/*
 * Wraps one fixed token; blank, including whitespace-only, means signed out and token() returns
 * null.
 */
package io.github.lanleno.reader.account

/** An [AccountSession] backed by a fixed token. Signed in iff the token is non-blank. */
class StaticTokenSession(private val token: String) : AccountSession {
  override val isSignedIn: Boolean
    get() = token.isNotBlank()

  override fun token(): String? = token.ifBlank { null }
}

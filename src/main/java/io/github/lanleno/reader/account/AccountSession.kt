package io.github.lanleno.reader.account

/** Whether an account is currently signed in, and its token. */
interface AccountSession {

  /** Whether an account is currently signed in. */
  val isSignedIn: Boolean

  /** The current token, or `null` if not signed in. */
  fun token(): String?
}

/*
 * The one failure type of the account calls: a machine-readable code the callers branch on (for
 * example "verification_required", "cancelled", "network") and a message the account screen shows
 * as it is.
 */
package io.github.lanleno.reader.account

/** An account call failed; [code] says why, [message] says it to the user. */
class AccountException(val code: String, message: String) : Exception(message)
